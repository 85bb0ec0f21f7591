/*
 * Runs one waveform decode and stores its result on the shared extractor, but only while the
 * extractor is open and its generation still equals the one captured when the task was created.
 */
package app.download;

import android.os.SystemClock;

public final class DelayedLoadTask implements Runnable {
	public final WaveformExtractor loader;
	public final String source;
	public final long offset;
	public final int generation;

	public DelayedLoadTask(WaveformExtractor loader, String source, long offset, int generation) {
		this.loader = loader;
		this.source = source;
		this.offset = offset;
		this.generation = generation;
	}

	@Override
	public void run() {
		final WaveformExtractor loader = this.loader;
		final String source = this.source;
		final long offset = this.offset;
		final int generation = this.generation;
		try {
			PlaybackStatus result = loader.decodeWaveform(source, offset, generation);
			// A changed generation means a newer load superseded this one, so its result is
			// discarded.
			if (generation != loader.generation || loader.closed) return;
			if (result != null) loader.waveform = result;
			else loader.retryAfterMs = SystemClock.elapsedRealtime() + 30000L;
		} catch (Exception error) {
			// A failed decode or a null result blocks retries for 30 seconds of elapsed realtime.
			if (generation == loader.generation) loader.retryAfterMs = SystemClock.elapsedRealtime() + 30000L;
		} finally {
			// Cleared even for stale or failed decodes.
			loader.loadPending=false;
		}
	}
}
