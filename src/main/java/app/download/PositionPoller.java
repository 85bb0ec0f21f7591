/*
 * Worker-side half of the UPnP polling loop. Mode 0 asks the receiver for position, duration and
 * transport state, then updates the UpnpClient fields. It reposts its RefreshTask2 on the client
 * handler 1.5 seconds later unless the client is closed. RefreshTask2 sends the next poll back to
 * the worker, so the two alternate between threads. Any other mode reports a lost connection.
 */
package app.download;

import org.w3c.dom.Document;

public final class PositionPoller implements Runnable {
    public final int mode;
    public final RefreshTask2 poller;

    public PositionPoller(RefreshTask2 poller, int mode) {
        this.mode = mode;
        this.poller = poller;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                RefreshTask2 task = this.poller;
                try {
                    String position = ((UpnpClient) task.target).postSoap(false, "GetPositionInfo", "<InstanceID>0</InstanceID>");
                    Document positionDoc = DeviceScanner.parseXml(position);
                    ((UpnpClient) task.target).positionMs = UpnpClient.parseTimeToMillis(DeviceScanner.getTagText(positionDoc, "RelTime"));
                    ((UpnpClient) task.target).durationMs = UpnpClient.parseTimeToMillis(DeviceScanner.getTagText(positionDoc, "TrackDuration"));
                    String transport = ((UpnpClient) task.target).postSoap(false, "GetTransportInfo", "<InstanceID>0</InstanceID>");
                    String state = DeviceScanner.getTagText(DeviceScanner.parseXml(transport), "CurrentTransportState");
                    ((UpnpClient) task.target).playing = state.equals("PLAYING");
                    // sawPlaying is set while the receiver plays. A later STOPPED is treated as the
                    // end of the track, and completion is posted only once because the flag is
                    // cleared.
                    if (((UpnpClient) task.target).playing) ((UpnpClient) task.target).sawPlaying = true;
                    else if (state.equals("STOPPED") && ((UpnpClient) task.target).sawPlaying) {
                        ((UpnpClient) task.target).sawPlaying = false;
                        ((UpnpClient) task.target).handler.post(new PlaybackTask(((UpnpClient) task.target).status, 1));
                    }
                    ((UpnpClient) task.target).retryCount = 0;
                } catch (Exception exception) {
                    ((UpnpClient) task.target).retryCount++;
                    // Counts consecutive failures; only the third posts the lost-connection
                    // message, and later failures keep polling silently until a success resets the
                    // count.
                    if (((UpnpClient) task.target).retryCount == 3)
                        ((UpnpClient) task.target).handler.post(new PositionPoller(task, 1));
                } finally {
                    // Reposting in finally keeps the loop alive after errors, so closing the
                    // client is what ends it.
                    if (!((UpnpClient) task.target).closed)
                        ((UpnpClient) task.target).handler.postDelayed(task, 1500);
                }
                return;
            default:
                ((UpnpClient) this.poller.target).status.publishStatus("Se perdió la conexión con el receptor / Receiver connection lost");
        }
    }
}
