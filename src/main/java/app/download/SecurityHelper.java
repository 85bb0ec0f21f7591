package app.download;

import android.app.RecoverableSecurityException;
import android.app.RemoteAction;

public abstract class SecurityHelper {
    /**
     * Returns the action the user can run to grant the access this exception reports.
     */
    public static RemoteAction getUserAction(RecoverableSecurityException error) {
        return error.getUserAction();
    }

    /**
     * Appends the extension (with its dot) to a name that has none.
     */
    public static String withExtension(String name, String extension) {
        return name + extension;
    }
}
