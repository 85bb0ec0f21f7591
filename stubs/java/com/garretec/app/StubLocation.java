package com.garretec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebChromeClient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for the device's location fix and the platform geocoder, from stubs/location.json, and for
 * the WebView provider's reading of a file chooser's result. Registered in robolectric.properties.
 */
public class StubLocation {
    /** Stand-in for the platform geocoder: the places of stubs/location.json, nearest first. */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws Exception {
            JSONArray places = stub().getJSONArray("places");
            List<Address> found = new ArrayList<>();
            for (int i = 0; i < places.length(); i++) {
                JSONObject p = places.getJSONObject(i);
                Address a = new Address(Locale.getDefault());
                a.setLatitude(p.getDouble("lat"));
                a.setLongitude(p.getDouble("lon"));
                a.setLocality(p.optString("locality", null));
                a.setAdminArea(p.optString("adminArea", null));
                a.setCountryName(p.optString("countryName", null));
                a.setCountryCode(p.optString("countryCode", null));
                found.add(a);
            }
            found.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - lat, a.getLongitude() - lon)));
            return found.subList(0, Math.min(max, found.size()));
        }
    }

    /** Stand-in for the WebView provider's reading of a file chooser's result: the picked file. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] {data.getData()};
        }
    }

    static JSONObject stub() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/location.json")), "UTF-8"));
    }

    /** The stand-in's fix, taken now. */
    static Location fix() throws Exception {
        JSONObject f = stub().getJSONObject("fix");
        Location l = new Location(f.getString("provider"));
        l.setLatitude(f.getDouble("lat"));
        l.setLongitude(f.getDouble("lon"));
        l.setAccuracy((float) f.getDouble("accuracy"));
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Gives the context's LocationManager the stand-in's fix, on the network provider a phone has. */
    public static void feedLocation(Context context) throws Exception {
        ShadowLocationManager shadow = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix());
    }

}
