package app.download;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the view by the system bars, so its header sits below the status bar and its content above
 * the navigation bar.
 */
public final class StatusBarInsetsListener implements View.OnApplyWindowInsetsListener {
    public final Activity activity;
    public final int type;

    public StatusBarInsetsListener(Activity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
    }
}
