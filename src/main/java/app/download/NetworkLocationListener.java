/*
 * Receives location updates and keeps the best fix seen so far on the activity. For usable network
 * fixes it also posts a MainActivityTask to the UI thread.
 */
package app.download;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.garretec.app.MainActivity;

public final class NetworkLocationListener implements LocationListener {
	public final MainActivity activity;

    public NetworkLocationListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onLocationChanged(Location location) {
        MainActivity mainActivity = this.activity;
        if (MainActivity.isBetterLocation(location, mainActivity.lastLocation)) {
            mainActivity.lastLocation = location;
        }
        // This check is independent of the best-fix test: a network fix with no accuracy, or with
        // accuracy up to 8000 m, posts task 7 even if it did not replace lastLocation.
        if (location != null && "network".equals(location.getProvider()) && (!location.hasAccuracy() || location.getAccuracy() <= 8000.0f)) {
            mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 7));
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
