package app.download;

/**
 * A Runnable that does nothing: the overlay title is built as a button that acts on no click.
 */
public final class EmptyTask implements Runnable {
	@Override
	public void run() {
	}
}
