package app.download;

/**
 * Runs on the UI thread. Mode 0 shows success, 1 closes the dialog, 2 is the dialog's button
 * (cancel while a download is prepared or runs, else close) and 3 shows "preparing".
 */
public final class DownloadStateTask implements Runnable {
    public final DownloadDialogController controller;
    public final int mode;

    public DownloadStateTask(DownloadDialogController controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public final void run() {
        DownloadDialogController controller = this.controller;
        switch (mode) {
            case 0:
                controller.generation++;
                controller.progress = -1;
                controller.showDialog("success", "Descarga completada", "El archivo se guardó. Spot Song buscará la música nueva.");
                if (controller.onSuccess != null) controller.onSuccess.run();
                return;
            case 1:
                controller.dismiss();
                return;
            case 2:
                if (("preparing".equals(controller.state) || "progress".equals(controller.state)) && controller.onCancel != null) {
                    controller.generation++;
                    controller.onCancel.run();
                }
                controller.dismiss();
                return;
            default:
                // The site asks again while it works; a running transfer keeps its progress.
                if (controller.isBusy()) return;
                controller.generation++;
                controller.showDialog("preparing", "Preparando descarga", "El sitio está preparando el archivo…");
                return;
        }
    }
}
