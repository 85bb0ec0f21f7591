/*
 * Runnable for UpnpClient teardown and status reports. Mode 0 sends Stop to the receiver and then
 * closes the local audio server. Mode 1 publishes a rejected-control message, and any other mode
 * publishes a network-or-format failure.
 */
package app.download;

public final class ReceiverNotifier implements Runnable {
    public final int mode;
    public final UpnpClient receiver;

    public ReceiverNotifier(UpnpClient receiver, int mode) {
        this.mode = mode;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                UpnpClient client = this.receiver;
                try {
                    // A failed Stop is ignored, so teardown still reaches the server close.
                    client.postSoap(false, "Stop", "<InstanceID>0</InstanceID>");
                } catch (Exception unused) {
                } finally {
                    // The local audio server is closed whether or not the receiver accepted "Stop".
                    AudioHttpServer server = client.audioServer;
                    // audioServer stays null when streaming never got far enough to create one.
                    if (server != null) {
                        server.close();
                    }
                }
                return;
            case 1:
                this.receiver.status.publishStatus("El receptor no aceptó este control / Receiver rejected this control");
                return;
            default:
                this.receiver.status.publishStatus("No se pudo transmitir. Comprueba red y formato / Check network and audio format");
                return;
        }
    }
}
