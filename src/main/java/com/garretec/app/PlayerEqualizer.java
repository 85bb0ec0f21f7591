/*
 * Wraps an Android Equalizer on an audio session and keeps its settings in private preferences,
 * keyed by each band's center frequency rather than its index. attach recreates the effect for a
 * new session and restores saved levels, state reports the effect as JSON, and apply clamps, sets
 * and saves new levels and then returns the updated state. Failures in attach or state release the
 * effect, after which state reports it unavailable.
 */
package com.garretec.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlayerEqualizer {
    private final SharedPreferences prefs; private Equalizer effect;
    PlayerEqualizer(Context context) { prefs = context.getSharedPreferences("spot-equalizer", Context.MODE_PRIVATE); }
    void release() { if (effect != null) { try { effect.release(); } catch (Exception ignored) {} effect = null; } }
    /**
     * A session id of zero or less leaves no effect attached.
     */
    void attach(int session) { release(); if (session <= 0) return; try { effect = new Equalizer(0, session); short[] range = effect.getBandLevelRange();
        // Keys use the center frequency in milliHertz, e.g. "hz60000"; an unsaved band defaults to
        // level 0 and saved levels are clamped to this device's range.
        for (short band = 0; band < effect.getNumberOfBands(); band++) { int freq = effect.getCenterFreq(band); int saved = prefs.getInt("hz" + freq, 0); effect.setBandLevel(band, (short) Math.max(range[0], Math.min(range[1], saved))); }
        effect.setEnabled(prefs.getBoolean("enabled", false)); } catch (Exception error) { release(); } }
    /**
     * Frequencies are reported in hertz by dividing milliHertz by 1000, so 60000 becomes 60.
     */
    JSONObject state() { JSONObject value = new JSONObject(); try { value.put("available", effect != null); if (effect == null) return value; value.put("enabled", effect.getEnabled()); short[] range = effect.getBandLevelRange(); value.put("min", range[0]).put("max", range[1]); JSONArray bands = new JSONArray(); for (short band = 0; band < effect.getNumberOfBands(); band++) bands.put(new JSONObject().put("hz", effect.getCenterFreq(band) / 1000).put("level", effect.getBandLevel(band))); value.put("bands", bands); } catch (Exception error) { release(); try { value.put("available", false); } catch (Exception ignored) {} } return value; }
    /**
     * rawBands must hold one level per band in band order; a wrong count changes nothing and just
     * returns the current state.
     */
    JSONObject apply(boolean enabled, String rawBands) { try { if (effect == null) return state(); JSONArray values = new JSONArray(rawBands); if (values.length() != effect.getNumberOfBands()) return state();
        SharedPreferences.Editor editor = prefs.edit().putBoolean("enabled", enabled); short[] range = effect.getBandLevelRange();
        // Levels are clamped first: with a range of -1500 to 1500, an input of 2000 is set and
        // saved as 1500. Preferences are written only after every band is set.
        for (short band = 0; band < values.length(); band++) { int level = Math.max(range[0], Math.min(range[1], values.getInt(band))); effect.setBandLevel(band, (short) level); editor.putInt("hz" + effect.getCenterFreq(band), level); }
        effect.setEnabled(enabled); editor.apply(); } catch (Exception ignored) {} return state(); }
}
