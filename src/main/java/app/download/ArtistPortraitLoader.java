/*
 * Resolves an artist name to portrait image bytes by trying sources in turn: a URL map keyed by
 * the lowercased name, a Wikipedia lookup, an artist image search, then a Wikidata entity search
 * whose first usable image claim becomes a Wikimedia Commons redirect URL. Each later stage runs
 * only while no URL has been found. The found URL is downloaded through the activity, and
 * notifyPortraitReady tells the page, with a generation number, that a portrait is ready.
 */
package app.download;

import android.net.Uri;

import com.garretec.app.MainActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ArtistPortraitLoader {
    public final MainActivity activity;

    public ArtistPortraitLoader(MainActivity activity) {
        this.activity = activity;
    }

    public byte[] fetchPortraitBytes(String artistName) {
        try {
            // Locale.ROOT keeps the key independent of the device locale, so "ABBA" always becomes
            // "abba".
            String imageUrl = (String) activity.artistImageUrls.get(artistName.toLowerCase(Locale.ROOT));
            if (imageUrl == null) {
                try {
                    imageUrl = activity.fetchWikipediaImage(artistName);
                } catch (RetryLaterException retry) {
                    // RetryLaterException escapes to the caller, while any other failure here just
                    // falls through to the next source.
                    throw retry;
                } catch (Exception ignored) {
                }
            }
            // From here on an empty string, not null, marks a missing URL.
            if (imageUrl == null) imageUrl = "";
            if (imageUrl.isEmpty()) {
                try {
                    imageUrl = activity.searchArtistImage(artistName);
                } catch (RetryLaterException retry) {
                    throw retry;
                } catch (Exception ignored) {
                }
            }
            if (imageUrl.isEmpty()) {
                String url = "https://www.wikidata.org/w/api.php?action=wbsearchentities"
                    + "&format=json&language=en&type=item&limit=6&origin=*&search="
                    + URLEncoder.encode(artistName, "UTF-8");
                JSONArray search = activity.fetchJson(url, 1_200_000).optJSONArray("search");
                String fileName = "";
                if (search != null) {
                    ArrayList<JSONObject> entities = new ArrayList<>();
                    for (int i = 0; i < search.length(); i++) entities.add(search.optJSONObject(i));
                    // Sorting first means the earliest candidate that passes the score check and
                    // has an image file name wins.
                    entities.sort(new LabelMatchComparator(activity, artistName));
                    for (JSONObject entity : entities) {
                        if (entity != null && MainActivity.scoreLabelMatch(entity, artistName) >= 50) {
                            String qid = entity.optString("id");
                            // Only ids shaped like "Q42" reach the details request.
                            if (qid.matches("Q[0-9]+")) {
                                JSONObject details = activity.fetchJson(
                                    "https://www.wikidata.org/w/api.php?action=wbgetentities"
                                        + "&format=json&props=claims&origin=*&ids=" + qid,
                                    1_600_000
                                ).optJSONObject("entities");
                                // A missing entities object or item skips this candidate instead
                                // of ending the search.
                                if (details == null) continue;
                                JSONObject item = details.optJSONObject(qid);
                                if (item == null) continue;
                                JSONArray claims = item.optJSONObject("claims") != null ? item.optJSONObject("claims").optJSONArray("P18") : null;
                                if (claims != null && claims.length() != 0) {
                                    // Only the first claim is read, and an empty value lets the
                                    // loop try the next candidate.
                                    JSONObject mainsnak = claims.optJSONObject(0).optJSONObject("mainsnak");
                                    JSONObject dataValue = mainsnak == null ? null : mainsnak.optJSONObject("datavalue");
                                    fileName = dataValue == null ? "" : dataValue.optString("value");
                                    if (!fileName.isEmpty()) break;
                                }
                            }
                        }
                    }
                }
                if (!fileName.isEmpty()) {
                    // Uri.encode escapes spaces and other reserved characters in the file name for
                    // the redirect path.
                    imageUrl = "https://commons.wikimedia.org/wiki/Special:Redirect/file/"
                        + Uri.encode(fileName) + "?width=1200";
                }
            }
            // An empty array, not null, signals that no source produced a URL.
            if (imageUrl.isEmpty()) return new byte[0];
            return activity.fetchHttpsBytes(imageUrl, 16_000_000);
        } catch (Throwable throwable) {
            // Checked exceptions pass through unwrapped even though the method declares none.
            throw rethrowUnchecked(throwable);
        }
    }

    public void notifyPortraitReady(String artistName, long generation) {
        // JSON quoting keeps quotes or backslashes in the name from breaking the generated call.
        activity.sendToPage("artistPortraitReady(" + JSONObject.quote(artistName) + "," + generation + ")");
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
