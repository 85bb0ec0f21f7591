package app.download;

import android.view.Window;
import android.view.WindowInsetsController;

public abstract class WindowHelper {
    public static void setDecorFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(true);
    }

    public static void setBarAppearance(WindowInsetsController controller, int appearance) {
        // The second argument is the mask of affected bits; appearance supplies their values.
        controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
