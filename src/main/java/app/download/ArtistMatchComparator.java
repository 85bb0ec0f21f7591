package app.download;

import com.garretec.app.MainActivity;

import java.util.Comparator;

import org.json.JSONObject;

/** Orders Wikipedia pages best first by MainActivity.scoreArtistMatch. */
public final class ArtistMatchComparator implements Comparator {
    public final MainActivity activity;
    public final String artist;

    public ArtistMatchComparator(MainActivity activity, String artist) {
        this.activity = activity;
        this.artist = artist;
    }

    @Override
    public int compare(Object left, Object right) {
        return Integer.compare(MainActivity.scoreArtistMatch((JSONObject) right, artist),
                MainActivity.scoreArtistMatch((JSONObject) left, artist));
    }
}
