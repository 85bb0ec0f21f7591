package app.download;

/**
 * Mutable holder with public fields and no synchronization of its own.
 */
public final class ScanState {
	public long timestamp;
	public int count;
	public boolean enabled;
	public String label;
}
