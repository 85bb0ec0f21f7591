package app.download;

/**
 * Mutable holder with public fields and no synchronization of its own.
 */
public final class PlaybackSnapshot {
	public long loadToken;
	public int position;
	public boolean playing;
	public String uri;
}
