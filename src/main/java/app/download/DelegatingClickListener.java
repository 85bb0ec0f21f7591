package app.download;

import android.view.View;

/**
 * A click listener that runs its runnable. The type only tells which screen built the button.
 */
public final class DelegatingClickListener implements View.OnClickListener {
    public final Runnable action;
    public final int type;

    public DelegatingClickListener(Runnable action, int type) {
        this.type = type;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        this.action.run();
    }
}
