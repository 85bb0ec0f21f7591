package com.garretec.app;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for DownloadManager's cursor: Robolectric's ShadowDownloadManager records the requests
 * (their status and byte counts are set through its ShadowRequest), but its cursor cannot answer
 * isNull. This copies each row into a MatrixCursor, which can.
 */
@Implements(DownloadManager.class)
public class StubDownloads extends ShadowDownloadManager {
    static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor copy = new MatrixCursor(COLUMNS);
        try (Cursor rows = super.query(query)) {
            while (rows.moveToNext()) {
                copy.addRow(new Object[]{rows.getLong(rows.getColumnIndex(COLUMNS[0])), rows.getInt(rows.getColumnIndex(COLUMNS[1])),
                        rows.getLong(rows.getColumnIndex(COLUMNS[2])), rows.getLong(rows.getColumnIndex(COLUMNS[3]))});
            }
        }
        return copy;
    }
}
