/*
 * Serves files under external storage as documents with ids of the form "primary:path", and
 * install() registers it under the external storage documents authority.
 */
package com.garretec.app;

import android.content.ContentProvider;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for Android's external storage documents provider (the folder picker's provider), which
 * Robolectric lacks: documents "primary:path" are the files under external storage, so the tree
 * content://com.android.externalstorage.documents/tree/primary%3ASpot is the folder Spot. It
 * creates, opens, renames and deletes plain files; install() registers it.
 */
public class StubDocuments extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    public static ContentProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        ContentProvider provider = Robolectric.buildContentProvider(StubDocuments.class).create(info).get();
        ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
        return provider;
    }

    static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith("primary:") || documentId.contains("..")) throw new FileNotFoundException(documentId);
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(8));
    }

    static String id(File file) {
        String base = Environment.getExternalStorageDirectory().getPath();
        return "primary:" + file.getPath().substring(Math.min(file.getPath().length(), base.length() + 1));
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File f = file(documentId);
        if (!f.exists()) throw new FileNotFoundException(documentId);
        MatrixCursor row = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE});
        // The projection is ignored and only folders get a type, while the real provider honours
        // the projection and types files by extension.
        row.addRow(new Object[]{documentId, f.getName(), f.length(), f.isDirectory() ? Document.MIME_TYPE_DIR : null});
        return row;
    }

    /**
     * Listing roots or children throws here, while the real provider answers both.
     */
    @Override public Cursor queryRoots(String[] projection) { throw new UnsupportedOperationException("the app lists no roots"); }

    @Override public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException("the app lists no folder");
    }

    @Override public boolean isChildDocument(String parentId, String documentId) {
        return documentId.startsWith(parentId.endsWith(":") ? parentId : parentId + "/");
    }

    @Override public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        // The mimeType argument is ignored, so a folder type still makes a plain file, where the
        // real provider makes a folder.
        File parent = file(parentId);
        parent.mkdirs();
        // Like the real provider, a taken name gets " (n)" before its extension.
        String extension = MainActivity.getExtension(displayName);
        String base = displayName.substring(0, displayName.length() - extension.length());
        File f = new File(parent, displayName);
        for (int i = 1; f.exists(); i++) f = new File(parent, base + " (" + i + ")" + extension);
        try {
            if (!f.createNewFile()) throw new FileNotFoundException(displayName);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(f);
    }

    @Override public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File f = file(documentId), renamed = new File(f.getParentFile(), displayName);
        if (renamed.exists() || !f.renameTo(renamed)) throw new FileNotFoundException(displayName);
        return id(renamed);
    }

    @Override public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!file(documentId).delete()) throw new FileNotFoundException(documentId);
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
