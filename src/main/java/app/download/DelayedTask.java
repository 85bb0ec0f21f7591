/*
 * Delayed Runnable that either polls a MainActivity download or checks a DownloadDialogController
 * for a stalled preparation, chosen by type. The sequence is captured when the task is scheduled,
 * so the check can tell whether newer work has started since then.
 */
package app.download;

import com.garretec.app.MainActivity;

public final class DelayedTask implements Runnable {
    public final Object target;
    public final int type;
    public final long sequence;

    public DelayedTask(Object target, long sequence, int type) {
        this.type = type;
        this.target = target;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        long sequence = this.sequence;
        Object target = this.target;
        switch (this.type) {
            case 0:
                ((MainActivity) target).pollDownload(sequence);
                return;
            // Any non-zero type lands here. If generation has moved past the captured sequence, a
            // newer download owns the dialog and the timeout does nothing.
            default:
                DownloadDialogController controller = (DownloadDialogController) target;
                // Still preparing the same download after the timeout: report failure
                if (sequence == controller.generation && "preparing".equals(controller.state)) {
                    controller.showError("El sitio no entregó el archivo. Intenta de nuevo.");
                    return;
                }
                return;
        }
    }
}
