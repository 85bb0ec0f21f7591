/*
 * Runs one job chosen by kind, with payload and flag read differently per job. Kind 1 applies
 * equalizer band levels from a JSON string, with flag as the enabled state. Kind 0 sets a library
 * track's favorite flag to flag. Every other kind looks up artist images for a list of names on
 * Wikipedia in batches of 20 and then queues portrait downloads, passing flag as recover. The
 * equalizer job always answers the page with receiveEqualizer, even when nothing could be applied.
 */
package app.download;

import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;

import com.garretec.app.MainActivity;
import com.garretec.app.PlaybackService;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one background job for the web bridge: a favorite toggle, an equalizer update or an
 * artist image lookup.
 */
public final class TaskRunnable implements Runnable {
  public final int kind;
  public final WebAppInterface owner;
  public final Serializable payload;
  public final boolean flag;

  public TaskRunnable(WebAppInterface owner, Serializable payload, boolean flag, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
    this.flag = flag;
  }

  /**
   * Always builds an equalizer job, with kind fixed to 1.
   */
  public TaskRunnable(WebAppInterface owner, boolean flag, String json) {
    this.kind = 1;
    this.owner = owner;
    this.flag = flag;
    this.payload = json;
  }

  @Override
  public void run() {
    switch (kind) {
      case 1:
        {
          String json = (String) payload;
          /** Applies the band levels and reports the resulting equalizer state. */
          StringBuilder builder = new StringBuilder("receiveEqualizer(");
          PlaybackService service = PlaybackService.instance;
          String state;
          // With no running service, or no equalizer on it, the page still gets an empty object.
          if (service == null) {
            state = "{}";
          } else {
            EqualizerController equalizer = service.equalizer;
            JSONObject result;
            if (equalizer == null) {
              result = new JSONObject();
            } else {
              try {
                if (equalizer.handle != null) {
                  JSONArray bands = new JSONArray(json);
                  // The array length must equal the band count exactly. Otherwise nothing is
                  // applied or saved, but the current state is still reported.
                  if (bands.length() == ((Equalizer) equalizer.handle).getNumberOfBands()) {
                    short[] range = ((Equalizer) equalizer.handle).getBandLevelRange();
                    SharedPreferences.Editor edit =
                        ((SharedPreferences) equalizer.store).edit().putBoolean("enabled", flag);
                    for (short band = 0; band < bands.length(); band++) {
                      // Each level is clamped to the device range, so 2000 with range [-1500,
                      // 1500] becomes 1500. It is saved under "hz" plus the center frequency in
                      // milliHertz, such as "hz60000".
                      int level = Math.max(range[0], Math.min(range[1], bands.getInt(band)));
                      ((Equalizer) equalizer.handle).setBandLevel(band, (short) level);
                      edit.putInt("hz" + ((Equalizer) equalizer.handle).getCenterFreq(band), level);
                    }
                    ((Equalizer) equalizer.handle).setEnabled(flag);
                    edit.apply();
                  }
                }
              } catch (Exception ignored) {
              }
              // Read back after applying, so the page sees the effect's real state even if a step
              // threw.
              result = equalizer.getEqualizerState();
            }
            state = result.toString();
          }
          owner.activity.sendToPage(builder.append(state).append(")").toString());
          break;
        }
      // default is placed before case 0, but case 0 still matches by value, and the break keeps
      // default from falling into it. For 45 names the batches are 0-19, 20-39 and 40-44, joined
      // with "|" and URL-encoded.
      default:
        {
          ArrayList<String> keys = (ArrayList<String>) payload;
          /** Fetches English Wikipedia artist images in batches of 20 titles. */
          for (int i = 0; i < keys.size(); i += 20) {
            List<String> batch = keys.subList(i, Math.min(i + 20, keys.size()));
            try {
              JSONObject response =
                  owner.activity.fetchJson(
                      "https://en.wikipedia.org/w/api.php?action=query&format=json"
                          + "&redirects=1&prop=pageimages%7Cpageterms%7Cpageprops"
                          + "&piprop=thumbnail&pithumbsize=800&wbptterms=description"
                          + "&titles="
                          + URLEncoder.encode(String.join("|", batch), "UTF-8"),
                      1_800_000);
              JSONObject query = response.optJSONObject("query");
              if (query != null) {
                // Merges title normalizations and redirects into one lowercase map. A name is then
                // followed up to 5 hops, "a" to "b" to "c", and the limit stops cycles.
                HashMap<String, String> redirects = new HashMap<>();
                for (String name : new String[] {"normalized", "redirects"}) {
                  JSONArray pairs = query.optJSONArray(name);
                  for (int j = 0; pairs != null && j < pairs.length(); j++)
                    redirects.put(
                        pairs.getJSONObject(j).optString("from").toLowerCase(Locale.ROOT),
                        pairs.getJSONObject(j).optString("to").toLowerCase(Locale.ROOT));
                }
                JSONObject pages = query.optJSONObject("pages");
                if (pages != null) {
                  HashMap<String, String> images = new HashMap<>();
                  for (Iterator<String> keysIt = pages.keys(); keysIt.hasNext(); ) {
                    JSONObject page = pages.getJSONObject(keysIt.next());
                    // Only pages that isArtistEntry accepts and that have a thumbnail give an
                    // image URL, keyed by lowercase title.
                    if (MainActivity.isArtistEntry(page) && page.has("thumbnail"))
                      images.put(
                          page.optString("title").toLowerCase(Locale.ROOT),
                          page.getJSONObject("thumbnail").optString("source"));
                  }
                  for (String key : batch) {
                    String title = key.toLowerCase(Locale.ROOT), lowerKey = title;
                    for (int hop = 0; hop < 5 && redirects.containsKey(title); hop++)
                      title = redirects.get(title);
                    // Misses are stored as "", under the lowercased name as given.
                    owner.activity.artistImageUrls.put(lowerKey, images.getOrDefault(title, ""));
                  }
                }
              }
            } catch (Exception ignored) {
            }
            // Runs even when the fetch failed, so every name in the batch still gets a download
            // request.
            for (String key : batch) owner.activity.artworkCache.requestImage(key, false, flag);
          }
          break;
        }
      case 0:
        {
          String songUri = (String) payload;
          /** Sets a track's favorite flag and saves the library. */
          try {
            // An unknown URI changes nothing, and the library is saved only after a track is
            // updated.
            JSONObject track = owner.activity.songLibrary.get(songUri);
            if (track != null) {
              track.put("fav", flag);
              owner.activity.saveLibrary();
            }
          } catch (Exception ignored) {
          }
        }
    }
  }
}
