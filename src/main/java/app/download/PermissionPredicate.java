package app.download;

import android.content.pm.PackageManager;

import com.garretec.app.MainActivity;

import java.util.function.Predicate;

/**
 * True for a permission the activity already holds, so removeIf leaves only those still to ask.
 */
public final class PermissionPredicate implements Predicate<String> {
	public final MainActivity activity;

	public PermissionPredicate(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean test(String permission) {
		return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
