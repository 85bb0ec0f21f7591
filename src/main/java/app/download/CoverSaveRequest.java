/*
 * Holds one cover-write job for the target URIs: the URI strings, image bytes, file name and song
 * id are fixed at construction, while the position, prompt flag and the two JSON arrays (created
 * empty) change as the job runs.
 */
package app.download;

import java.util.List;

import org.json.JSONArray;

public final class CoverSaveRequest {
    public final List uris;

    public final byte[] imageData; public final String fileName; public final String songId; public int index; public boolean securityPromptShown; public final JSONArray savedUris = new JSONArray(); public final JSONArray failedUris = new JSONArray();

    public CoverSaveRequest(List uris, byte[] imageData, String fileName, String songId) { this.uris = uris; this.imageData = imageData; this.fileName = fileName; this.songId = songId; }
}
