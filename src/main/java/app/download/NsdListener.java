/*
 * Receives DNS-SD discovery callbacks for one service type within one scan. Each found service is
 * forwarded to DeviceScanner.addDevice with the kind, action and bilingual labels that startScan
 * chose. Start, stop, failure and loss events are ignored, so a lost service stays in the
 * scanner's map.
 */
package app.download;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public final class NsdListener implements NsdManager.DiscoveryListener {
    public final DeviceScanner scanner;
    public final int scanId;
    public final String namePrefix;
    public final String kind;
    public final String action;
    public final String labelEs;
    public final String labelEn;

    public NsdListener(DeviceScanner scanner, int scanId, String namePrefix, String kind, String action, String labelEs, String labelEn) {
        this.scanner = scanner;
        this.scanId = scanId;
        this.namePrefix = namePrefix;
        this.kind = kind;
        this.action = action;
        this.labelEs = labelEs;
        this.labelEn = labelEn;
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public final void onServiceLost(NsdServiceInfo serviceInfo) {
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public final void onServiceFound(NsdServiceInfo serviceInfo) {
        // Drops callbacks from a stopped or replaced scan by comparing the captured scan id.
        if (!scanner.scanning || scanId != scanner.scanId) return;
        // The id joins type and instance name; for example, _raop._tcp. with Kitchen gives
        // _raop._tcp.Kitchen, so same-named services of different types stay separate.
        scanner.addDevice(namePrefix + serviceInfo.getServiceName(), serviceInfo.getServiceName(), kind, action, labelEs, labelEn, null);
    }
}
