/*
 * Keyboard action listener that starts a search when the search action arrives: on
 * SpotYouTubeActivity281 for type 0, and on YouTubeActivity for any other type. Returning true
 * consumes the action. Other actions, such as done or next, return false, so the text field's
 * default handling applies.
 */
package app.download;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.garretec.app.SpotYouTubeActivity281;
import com.garretec.app.YouTubeActivity;

public final class SearchActionListener implements TextView.OnEditorActionListener {
    public final Activity activity;
    public final int type;

    public SearchActionListener(Activity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled;
        switch (this.type) {
            case 0:
                SpotYouTubeActivity281 spotYouTubeActivity281 = (SpotYouTubeActivity281) this.activity;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    spotYouTubeActivity281.performSearch();
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            // Every type other than 0 is treated as a YouTubeActivity, so the cast fails if
            // another kind of activity was passed with such a type.
            default:
                YouTubeActivity youTubeActivity = (YouTubeActivity) this.activity;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    youTubeActivity.performSearch();
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
        }
    }
}
