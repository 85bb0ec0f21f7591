package app.download;

import android.view.View;

/**
 * Posted once the view is attached, so its insets listener receives the current insets.
 */
public final class InsetsRequestTask implements Runnable {
    public final View view;
    public final int type;

    public InsetsRequestTask(View view, int type) {
        this.type = type;
        this.view = view;
    }

    @Override
    public final void run() {
        this.view.requestApplyInsets();
    }
}
