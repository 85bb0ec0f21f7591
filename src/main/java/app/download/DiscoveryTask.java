/*
 * Runs one of three jobs on its target, chosen by mode. Mode 0 runs an SSDP search for a
 * DeviceScanner: it sends two M-SEARCH datagrams, listens until scanning stops or scanId changes,
 * and passes each new local location to a DeviceProbe on the scanner's executor. Mode 1 stops the
 * scan only while token still equals scanId, so a timer left over from an earlier scan cannot end
 * a newer one. Any other mode schedules a DelayedTask 20 s later for a DownloadDialogController
 * that is still preparing.
 */
package app.download;

import java.util.Locale;

public final class DiscoveryTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int token;
    public DiscoveryTask(Object target, int token, int mode) {
        this.mode = mode;
        this.target = target;
        this.token = token;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                DeviceScanner scanner = (DeviceScanner) target;
                int scanId = token;
                java.net.DatagramSocket socket = null;
                android.net.wifi.WifiManager.MulticastLock lock = null;
                try {
                    android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) scanner.activity.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
                    // Not reference-counted, so one release frees the lock however often it was
                    // acquired; the local copy is what the finally block releases.
                    scanner.multicastLock = wifi.createMulticastLock("spot-discovery");
                    scanner.multicastLock.setReferenceCounted(false);
                    scanner.multicastLock.acquire();
                    lock = scanner.multicastLock;
                    socket = new java.net.DatagramSocket();
                    scanner.socket = socket;
                    // The 800 ms timeout returns control to the loop regularly, so it can recheck
                    // scanning and scanId instead of blocking in receive.
                    socket.setSoTimeout(800);
                    // One M-SEARCH is sent for each search target.
                    String[] types = {"urn:schemas-upnp-org:device:MediaRenderer:1", "roku:ecp"};
                    for (int i = 0; i < 2; i++) {
                        // MX 2 lets responders spread their replies over up to 2 s.
                        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + types[i] + "\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                        // The system property spot.ssdp can send the search to one address instead of the group.
                        socket.send(new java.net.DatagramPacket(search, search.length, java.net.InetAddress.getByName(System.getProperty("spot.ssdp", "239.255.255.250")), 1900));
                    }
                    // Repeated replies with the same location are ignored, and at most 64 distinct
                    // locations are probed per scan.
                    java.util.HashSet<String> seen = new java.util.HashSet<String>();
                    for (; scanner.scanning && scanId == scanner.scanId; ) {
                        byte[] buffer = new byte[8192];
                        java.net.DatagramPacket packet = new java.net.DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(packet);
                        } catch (java.net.SocketTimeoutException ignored) {
                            continue;
                        }
                        // Only the received length is decoded, not the whole 8192-byte buffer.
                        String message = new String(buffer, 0, packet.getLength(), java.nio.charset.StandardCharsets.UTF_8);
                        String location = "";
                        for (String line : message.split("\r?\n")) {
                            // The header name is matched case-insensitively, substring(9) drops
                            // "location:", and if several Location lines appear the last one wins.
                            if (line.toLowerCase(Locale.ROOT).startsWith("location:")) location = line.substring(9).trim();
                        }
                        if (!location.isEmpty() && seen.size() < 64 && seen.add(location)) {
                            // A malformed or unresolvable location skips this reply only.
                            try {
                                java.net.URL url = new java.net.URL(location);
                                // A probe starts only when the URL is local and its host resolves
                                // to the address that sent the reply, so a reply cannot direct the
                                // probe at some other machine.
                                if (DeviceScanner.isLocalUrl(url) && java.net.InetAddress.getByName(url.getHost()).equals(packet.getAddress())) {
                                    scanner.executor.execute(new DeviceProbe(scanner, location, message, scanId));
                                }
                            } catch (java.io.IOException ignored) {
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Discovery is best-effort; errors just end this scan.
                } finally {
                    if (socket != null) socket.close();
                    // Cleared only if no newer scan has put its own socket there.
                    if (scanner.socket == socket) scanner.socket = null;
                    // isHeld avoids releasing a lock that stopScan or another path has already
                    // freed.
                    if (lock != null && lock.isHeld()) lock.release();
                }
                break;
            case 1:
                scanner = (DeviceScanner) target;
                if (token == scanner.scanId) scanner.stopScan(true);
                break;
            default:
                DownloadDialogController dialog = (DownloadDialogController) target;
                if ("preparing".equals(dialog.state)) {
                    // The captured generation lets DelayedTask tell whether the dialog has
                    // moved on during the 20 s wait.
                    long generation = dialog.generation;
                    dialog.handler.postDelayed(new DelayedTask(dialog, generation, 1), 20_000);
                }
                break;
        }
    }
}
