package ui;

import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the view by the system bars and consumes those insets, so the children are laid out
 * between the bars.
 */
public final class InsetsConsumer implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        return insets.consumeSystemWindowInsets();
    }
}
