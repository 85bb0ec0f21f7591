/*
 * Serves one of two roles, chosen by constructor, through the untyped fields store and handle.
 * Built from a PlaybackService, store holds the "spot-equalizer" preferences and handle is
 * expected to hold an Equalizer. Built from a Context, store holds the track catalog read from
 * "audio-com-tracks.json" and handle holds the Context. Each method casts these fields to one
 * role's types, so it only works on an instance of that role. getInstance lazily creates one
 * shared catalog instance.
 */
package app.download;

import android.content.Context;
import android.media.audiofx.Equalizer;

import com.garretec.app.PlaybackService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds either the playback equalizer with its preferences, or the audio.com track catalog and
 * cover cache, depending on the constructor used.
 */
public final class EqualizerController {
  public static EqualizerController instance;
  public Object store;
  public Object handle;

  /**
   * handle stays null here, so getEqualizerState reports "available": false until an Equalizer is
   * assigned.
   */
  public EqualizerController(PlaybackService service) {
    store = service.getSharedPreferences("spot-equalizer", Context.MODE_PRIVATE);
  }

  /**
   * Synchronized, so concurrent first calls create one instance, and it keeps the application
   * context rather than the caller's.
   */
  public static synchronized EqualizerController getInstance(Context context) {
    if (instance == null)
      instance = new EqualizerController(context.getApplicationContext());
    return instance;
  }

  public static boolean isAudioComUrl(String value) {
    try {
      URI uri = new URI(value);
      String host = uri.getHost();
      return "https".equals(uri.getScheme())
          && host != null
          && (host.equals("audio.com") || host.endsWith(".audio.com"))
          && uri.getUserInfo() == null
          && (uri.getPort() == -1 || uri.getPort() == 443);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * store starts as an empty object, so a failed or missing read leaves an empty catalog.
   */
  public EqualizerController(Context context) {
    store = new JSONObject();
    handle = context;
    try {
      store = CloudCache.readJsonFile(new File(context.getFilesDir(), "audio-com-tracks.json"), 8_000_000);
    } catch (Exception ignored) {
    }
  }

  public synchronized String getStreamUrl(String id) {
    JSONObject track = getTrackInfo(id);
    return track != null && isAudioComUrl(track.optString("stream"))
        ? track.optString("stream")
        : "";
  }

  public synchronized JSONObject getTrackInfo(String id) {
    JSONObject track =
        CloudCache.copyJson(((JSONObject) store).optJSONObject(id.replace("audiocom://", "")));
    try {
      if (track != null)
        track.put("coverRevision", CoverStore.getCoverFile((Context) handle, id).lastModified());
    } catch (Exception ignored) {
    }
    return track;
  }

  /**
   * Tries the stored cover, then a cache file named from the URL's UUID, then a download capped at
   * 4,000,000 bytes that is saved to that cache. A non-200 reply is not cached, and every failure
   * returns an empty array.
   */
  public byte[] loadCover(String id) {
    Context context = (Context) handle;
    byte[] stored = CoverStore.readCoverFile(context, id);
    if (stored != null) return stored;
    JSONObject track = getTrackInfo(id);
    if (track == null || !isAudioComUrl(track.optString("cover"))) return new byte[0];
    String source = track.optString("cover");
    File cached =
        new File(
            context.getCacheDir(),
            "audio-art-"
                + UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8))
                + ".img");
    HttpURLConnection connection = null;
    try {
      if (cached.isFile()) return Files.readAllBytes(cached.toPath());
      connection = CloudCache.openSecureConnection(source);
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return new byte[0];
      byte[] value = CloudCache.readLimited(connection.getInputStream(), 4_000_000);
      try (FileOutputStream output = new FileOutputStream(cached)) {
        output.write(value);
      }
      return value;
    } catch (Exception ignored) {
      return new byte[0];
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Levels and range are in millibels. getCenterFreq returns milliHertz, so 60000 becomes 60 Hz.
   * Any failure releases the effect, so later calls report it as unavailable.
   */
  public JSONObject getEqualizerState() {
    JSONObject state = new JSONObject();
    try {
      state.put("available", handle != null);
      if (handle != null) {
        state.put("enabled", ((Equalizer) handle).getEnabled());
        short[] range = ((Equalizer) handle).getBandLevelRange();
        state.put("min", range[0]).put("max", range[1]);
        JSONArray bands = new JSONArray();
        for (short band = 0; band < ((Equalizer) handle).getNumberOfBands(); band++)
          bands.put(
              new JSONObject()
                  .put("hz", ((Equalizer) handle).getCenterFreq(band) / 1000)
                  .put("level", ((Equalizer) handle).getBandLevel(band)));
        state.put("bands", bands);
      }
    } catch (Exception error) {
      releaseEqualizer();
      try {
        state.put("available", false);
      } catch (Exception ignored) {
      }
    }
    return state;
  }

  /**
   * Nulling handle makes repeat calls do nothing and turns later state reports to unavailable.
   */
  public void releaseEqualizer() {
    if (handle != null) {
      try {
        ((Equalizer) handle).release();
      } catch (Exception ignored) {
      }
      handle = null;
    }
  }
}
