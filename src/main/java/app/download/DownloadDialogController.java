package app.download;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garretec.app.MainActivity;

/**
 * The download dialog over the download site. state is "idle", "preparing", "progress", "success"
 * or "failed"; progress is the percent of a running transfer and -1 when none runs. generation
 * grows at each new state, so a late timeout can tell it is stale.
 */
public final class DownloadDialogController {
    public final MainActivity activity;
    public final Runnable backAction;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String state = "idle";
    public long generation = 0;
    public int progress = -1;
    public Runnable onCancel;
    public Runnable onSuccess;
    public Dialog dialog;
    public TextView titleView;
    public TextView messageView;
    public ProgressBar progressBar;
    public TextView button;

    public DownloadDialogController(MainActivity activity, Runnable backAction) {
        this.activity = activity;
        this.backAction = backAction;
    }

    public final void runOnUiThread(Runnable task) {
        activity.runOnUiThread(task);
    }

    /** True while a transfer runs; the overlay asks before leaving it. */
    public final boolean isBusy() {
        return progress >= 0;
    }

    /** Any thread may call this; DispatchTask's default kind shows the failure. */
    public final void showError(String message) {
        runOnUiThread(new DispatchTask(this, message, 12));
    }

    /**
     * Builds the dialog once, in the overlay's colours, then shows the state. Back goes to the
     * overlay (which asks first while a transfer runs) while a download is prepared or runs, and
     * otherwise closes the dialog.
     */
    public final void showDialog(String newState, String title, String message) {
        state = newState;
        if (dialog == null) {
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackgroundColor(0xff132a45);
            box.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(8));
            titleView = new TextView(activity);
            titleView.setTextColor(0xffffffff);
            titleView.setTextSize(18);
            box.addView(titleView);
            messageView = new TextView(activity);
            messageView.setTextColor(0xffeeeeee);
            messageView.setPadding(0, activity.dp(8), 0, activity.dp(8));
            box.addView(messageView);
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            box.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(12)));
            button = activity.createActionButton("", new DownloadStateTask(this, 2));
            box.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, activity.dp(48)));
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(box);
            dialog.setCancelable(false);
            // At the bottom and not touch-modal, so the site and the overlay's ‹ ↻ ✕ stay usable.
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialog.setOnKeyListener((shown, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (isBusy() || "preparing".equals(state)) backAction.run();
                    else dismiss();
                }
                return true;
            });
        }
        boolean running = "preparing".equals(newState) || "progress".equals(newState);
        titleView.setText(title);
        messageView.setText(message);
        progressBar.setIndeterminate(progress < 0);
        progressBar.setProgress(Math.max(progress, 0));
        progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
        button.setText(running ? "Cancelar" : "Aceptar");
        if (!dialog.isShowing()) dialog.show();
    }

    public final void dismiss() {
        state = "idle";
        progress = -1;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
