package app.download;

import com.garretec.app.MainActivity;

import java.util.Comparator;

import org.json.JSONObject;

/** Orders Wikidata entities best first by MainActivity.scoreLabelMatch. */
public final class LabelMatchComparator implements Comparator {
    public final MainActivity activity;
    public final String name;

    public LabelMatchComparator(MainActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public int compare(Object left, Object right) {
        return Integer.compare(MainActivity.scoreLabelMatch((JSONObject) right, name),
                MainActivity.scoreLabelMatch((JSONObject) left, name));
    }
}
