package app.download;

import java.util.Locale;

/**
 * Shows a running transfer: written of total bytes, as a percent when the total is known.
 */
public final class ProgressTask implements Runnable {
    public final DownloadDialogController controller;
    public final long total;
    public final long written;

    public ProgressTask(DownloadDialogController controller, long total, long written) {
        this.controller = controller;
        this.total = total;
        this.written = written;
    }

    @Override
    public final void run() {
        controller.progress = total > 0 ? (int) Math.min(100L, written * 100L / total) : 0;
        String message = total > 0
                ? String.format(Locale.ROOT, "%d %% · %.1f de %.1f MB", controller.progress, written / 1048576d, total / 1048576d)
                : String.format(Locale.ROOT, "%.1f MB", written / 1048576d);
        controller.showDialog("progress", "Descargando…", message);
    }
}
