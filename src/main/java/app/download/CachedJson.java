/*
 * Holds one process-wide JSON object; volatile makes a replaced object visible across threads.
 */
package app.download;

import org.json.JSONObject;

public abstract class CachedJson {
    public static volatile JSONObject json = new JSONObject();
}
