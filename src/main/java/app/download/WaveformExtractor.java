package app.download;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes the playing song ahead of the play position into 50 ms frames of three band energies
 * (below 250 Hz, 250 Hz to 4 kHz, above 4 kHz) over a 17 s window. loadPending is set while a decode
 * is queued, retryAfterMs holds back the next attempt after a failure, and generation changes with
 * every song.
 */
public final class WaveformExtractor {
    public final Context context;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile PlaybackStatus waveform;
    public volatile boolean loadPending, closed;
    public volatile long retryAfterMs;
    public volatile int generation;
    public volatile String source;

    public WaveformExtractor(Context context) {
        this.context = context;
    }

    /**
     * Returns the frames from offset (ms) as a PlaybackStatus whose token is offset, or null for a
     * stream, a file without audio, or a decode overtaken by a newer song.
     */
    public PlaybackStatus decodeWaveform(String source, long offset, int generation) throws IOException {
        // Radio streams are not decoded: their audio is not at hand ahead of the play position.
        if (source == null || source.isEmpty() || source.startsWith("http")) return null;
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(context, Uri.parse(source), null);
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    format = extractor.getTrackFormat(i);
                    extractor.selectTrack(i);
                }
            }
            if (format == null) return null;
            extractor.seekTo(offset * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            double[][] sums = new double[340][3];
            int[] counts = new int[340];
            double low = 0, upper = 0;
            int last = -1;
            boolean inputDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (last < 339 && generation == this.generation && !closed) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000L);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        inputDone = size < 0;
                        codec.queueInputBuffer(in, 0, Math.max(0, size), inputDone ? 0L : extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000L);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    rate = codec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = codec.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    // 16-bit PCM, channels mixed to one; two one-pole low-passes split the bands.
                    ShortBuffer pcm = codec.getOutputBuffer(out).order(ByteOrder.nativeOrder()).asShortBuffer();
                    double lowStep = 1.0 - Math.exp(-2.0 * Math.PI * 250.0 / rate);
                    double upperStep = 1.0 - Math.exp(-2.0 * Math.PI * 4000.0 / rate);
                    for (int i = 0; i < pcm.remaining() / channels; i++) {
                        double x = 0;
                        for (int c = 0; c < channels; c++) x += pcm.get(i * channels + c);
                        x /= channels * 32768.0;
                        low += lowStep * (x - low);
                        upper += upperStep * (x - upper);
                        int frame = (int) Math.floorDiv(info.presentationTimeUs / 1000L + i * 1000L / rate - offset, 50L);
                        if (frame < 0) continue;
                        if (frame >= 340) break;
                        sums[frame][0] += low * low;
                        sums[frame][1] += (upper - low) * (upper - low);
                        sums[frame][2] += (x - upper) * (x - upper);
                        counts[frame]++;
                        last = Math.max(last, frame);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            if (last < 0 || generation != this.generation || closed) return null;
            // Each energy is the root mean square of its band in the frame.
            float[][] frames = new float[last + 1][3];
            for (int f = 0; f <= last; f++) {
                for (int b = 0; b < 3; b++) {
                    frames[f][b] = counts[f] == 0 ? 0F : (float) Math.sqrt(sums[f][b] / counts[f]);
                }
            }
            return new PlaybackStatus(offset, frames);
        } finally {
            if (codec != null) codec.release();
            extractor.release();
        }
    }
}
