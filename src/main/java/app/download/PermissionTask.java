/*
 * Runs the location permission flow for radio. Kind 0 does the work, kind 1 re-posts kind 0 to the
 * UI thread, and any other kind sets PlaybackService.running from the flag and window focus. While
 * a permission request is open, kind 0 reschedules itself through kind 1 every 650 ms until the
 * request clears.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.garretec.app.MainActivity;
import com.garretec.app.PlaybackService;

public final class PermissionTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final boolean flag;

    public PermissionTask(Object owner, boolean flag, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
    }
    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) owner;
                if (activity.permissionRequestInFlight) {
                    // A permission request is still open; try again shortly
                    activity.mainHandler.postDelayed(new PermissionTask(activity, flag, 1), 650L);
                } else {
                    SharedPreferences preferences = activity.getSharedPreferences("spot", Context.MODE_PRIVATE);
                    if (!activity.hasLocationPermission()) {
                        // Without flag, a user already asked once gets an immediate permission
                        // failure on the page instead of another system prompt.
                        if (!flag && preferences.getBoolean("radioLocationAsked", false)) {
                            activity.sendToPage("receiveNativeRadioLocation({success:false,reason:'permission'})");
                        } else {
                            preferences.edit().putBoolean("radioLocationAsked", true).apply();
                            // Set before requesting so later runs wait instead of opening a second
                            // prompt.
                            activity.permissionRequestInFlight = true;
                            activity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION",
                                    "android.permission.ACCESS_FINE_LOCATION"}, MainActivity.LOCATION_REQUEST);
                        }
                    } else {
                        activity.requestLocation(flag);
                    }
                }
                break;
            }
            case 1: ((MainActivity) owner).runOnUiThread(new PermissionTask(owner, flag, 0)); break;
            default:
                PlaybackService.running = flag && ((WebAppInterface) owner).activity.hasWindowFocus();
                break;
        }
    }
}
