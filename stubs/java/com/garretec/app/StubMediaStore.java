package com.garretec.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Icon;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks. It keeps
 * one files table in memory, seen as the audio table (external/audio/media: rows with an audio/
 * type) and the downloads table (external/downloads: rows under Download/), over real audio files
 * from stubs/data copied into external storage, and reads their tags with jaudiotagger as the media
 * scanner would, again whenever a file changes. It answers query (projection, sort order), getType,
 * openFile, insert (IS_PENDING hides a row until cleared), update (DISPLAY_NAME renames the file)
 * and delete. As on Android 11 and newer, a file the app did not insert may be written or deleted
 * only after the user confirms: createWriteRequest / createDeleteRequest and a
 * RecoverableSecurityException open the system's confirmation, which answer() settles as the
 * system would. Robolectric's MediaPlayer and MediaMetadataRetriever get each file's duration and
 * tags; Retriever reads embedded pictures from the file, and Descriptor makes dup() share the
 * open file as on a device (both shadows are named in robolectric.properties).
 */
public class StubMediaStore extends ContentProvider {
    static final List<ContentValues> rows = new ArrayList<>();
    static final Map<Long, Long> scanned = new HashMap<>();
    static final Set<Long> granted = new HashSet<>();
    static String askedMethod;
    static final List<Uri> askedUris = new ArrayList<>();
    static long nextId;
    static final Logger quiet = Logger.getLogger("org.jaudiotagger");

    /** Registers the provider and fills it: two songs, a voice recording, a download and a song with an embedded cover. */
    public static void install(Context context) throws Exception {
        quiet.setLevel(Level.OFF);
        rows.clear(); scanned.clear(); granted.clear(); askedUris.clear(); nextId = 1;
        Robolectric.setupContentProvider(StubMediaStore.class, MediaStore.AUTHORITY);
        // The app holds no Manage Media grant, so MediaStore.canManageMedia answers false as on a device.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.permissionToOp(Manifest.permission.MANAGE_MEDIA),
                context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_DEFAULT);
        add("tone.flac", "Music/", "tone.flac", "audio/flac");
        add("tone.mp3", "Music/", "tone.mp3", "audio/mpeg");
        add("tone.mp3", "Recordings/", "Voice 001.mp3", "audio/mpeg");
        add("tone.flac", "Download/", "Descarga abierta.flac", "application/octet-stream");
        add("tone-cover.flac", "Music/", "tone-cover.flac", "audio/flac");
    }

    /** Copies stubs/data/{source} to relativePath/displayName, as another app would, and returns its audio uri. */
    public static Uri add(String source, String relativePath, String displayName, String mime) throws Exception {
        ContentValues row = row(relativePath, displayName, mime, null);
        Files.copy(new File("stubs/data", source).toPath(), file(row).toPath(), StandardCopyOption.REPLACE_EXISTING);
        rows.add(row);
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getAsLong("_id"));
    }

    static ContentValues row(String relativePath, String displayName, String mime, String owner) {
        ContentValues row = new ContentValues();
        row.put("_id", nextId++);
        row.put("relative_path", relativePath);
        row.put("_display_name", displayName);
        row.put("mime_type", mime);
        row.put("owner_package_name", owner);
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("is_pending", 0);
        row.put("is_music", 1);
        File file = new File(Environment.getExternalStorageDirectory(), relativePath + displayName);
        file.getParentFile().mkdirs();
        row.put("_data", file.getAbsolutePath());
        return row;
    }

    static File file(ContentValues row) { return new File(row.getAsString("_data")); }

    /** Reads size, tags and duration as the media scanner does, and hands them to MediaPlayer and MediaMetadataRetriever. */
    static void scan(ContentValues row) {
        File file = file(row);
        long id = row.getAsLong("_id");
        Long stamp = file.lastModified() * 31 + file.length();
        if (stamp.equals(scanned.put(id, stamp))) return;
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);
        ContentValues tags = new ContentValues();
        try {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTag();
            if (tag != null) {
                for (FieldKey key : new FieldKey[] { FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE }) {
                    String value = tag.getFirst(key);
                    if (!value.isEmpty()) tags.put(key.name().toLowerCase(), value);
                }
            }
            tags.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
            tags.put("bitrate", audio.getAudioHeader().getBitRateAsNumber() * 1000);
        } catch (Exception unreadable) {
            // The scanner keeps a file it cannot parse, named after the file.
        }
        tags.put("mime_type", row.getAsString("mime_type"));
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE,
                MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
                MediaMetadataRetriever.METADATA_KEY_BITRATE };
        String[] columns = { "title", "artist", "album", "genre", "duration", "mime_type", "bitrate" };
        for (String source : new String[] { audioUri(id).toString(), ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id).toString(), file.getAbsolutePath() }) {
            DataSource data = DataSource.toDataSource(source);
            for (int i = 0; i < keys.length; i++) ShadowMediaMetadataRetriever.addMetadata(data, keys[i], tags.getAsString(columns[i]));
            ShadowMediaPlayer.addMediaInfo(data, new ShadowMediaPlayer.MediaInfo(tags.containsKey("duration") ? tags.getAsInteger("duration") : 0, 0));
        }
        for (String column : columns) row.remove(column);
        row.put("title", row.getAsString("_display_name").replaceFirst("\\.[^.]*$", ""));
        row.putAll(tags);
    }

    static Uri audioUri(long id) { return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id); }

    static boolean inDownloads(Uri uri) { return uri.getPathSegments().contains("downloads"); }

    /** The rows a uri names: one item, or the visible rows of a table. */
    static List<ContentValues> select(Uri uri) {
        List<ContentValues> found = new ArrayList<>();
        String last = uri.getLastPathSegment();
        boolean item = last != null && last.matches("\\d+");
        for (ContentValues row : rows) {
            scan(row);
            if (item ? row.getAsString("_id").equals(last)
                    : row.getAsInteger("is_pending") == 0 && (inDownloads(uri) ? row.getAsString("relative_path").startsWith("Download/") : row.getAsString("mime_type").startsWith("audio/"))) found.add(row);
        }
        return found;
    }

    static ContentValues item(Uri uri) throws FileNotFoundException {
        String last = uri.getLastPathSegment();
        List<ContentValues> found = MediaStore.AUTHORITY.equals(uri.getAuthority()) && last != null && last.matches("\\d+") ? select(uri) : List.of();
        if (found.isEmpty()) throw new FileNotFoundException(uri.toString());
        return found.get(0);
    }

    /** Another app's file may be changed only once the user has allowed it. */
    void checkWrite(ContentValues row) {
        if (getContext().getPackageName().equals(row.getAsString("owner_package_name")) || granted.contains(row.getAsLong("_id"))) return;
        List<Uri> uris = List.of(audioUri(row.getAsLong("_id")));
        RemoteAction action = new RemoteAction(Icon.createWithResource(getContext(), android.R.drawable.ic_dialog_alert), "Allow", "Allow", ask("create_write_request", uris));
        throw new RecoverableSecurityException(new SecurityException("No access to " + uris), "Allow access", action);
    }

    /** Opens the system's confirmation for the uris; answer() gives the user's reply. */
    PendingIntent ask(String method, List<Uri> uris) {
        askedMethod = method;
        askedUris.clear();
        askedUris.addAll(uris);
        return PendingIntent.getActivity(getContext(), 0, new Intent(method), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The user's reply to the system confirmation the activity opened last: a confirmed delete
     * removes the files, a confirmed write lets the app change them, and the activity gets the result.
     */
    public static void answer(Activity activity, boolean confirmed) throws Exception {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (confirmed) for (Uri uri : askedUris) {
            ContentValues row = item(uri);
            if (askedMethod.equals("create_delete_request")) { file(row).delete(); rows.remove(row); }
            else granted.add(row.getAsLong("_id"));
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, confirmed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = select(uri);
        if (sortOrder != null) {
            String[] order = sortOrder.split(" ");
            Comparator<ContentValues> by = Comparator.comparing(row -> (Comparable) row.get(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            found.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? by.reversed() : by);
        }
        String[] columns = projection != null ? projection : rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) values[i] = row.get(columns[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try { return item(uri).getAsString("mime_type"); } catch (FileNotFoundException table) { return null; }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = item(uri);
        if (mode.contains("w")) checkWrite(row);
        return ParcelFileDescriptor.open(file(row), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = row(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
                values.getAsString(MediaStore.MediaColumns.MIME_TYPE), getContext().getPackageName());
        if (values.containsKey("is_pending")) row.put("is_pending", values.getAsInteger("is_pending"));
        try { file(row).createNewFile(); } catch (Exception full) { return null; }
        rows.add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int changed = 0;
        for (ContentValues row : select(uri)) {
            checkWrite(row);
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            if (name != null) {
                File renamed = new File(file(row).getParentFile(), name);
                if (!file(row).renameTo(renamed)) continue;
                row.put("_data", renamed.getAbsolutePath());
                scanned.remove(row.getAsLong("_id"));
            }
            row.putAll(values);
            changed++;
        }
        return changed;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        for (ContentValues row : select(uri)) {
            checkWrite(row);
            if (file(row).delete() && rows.remove(row)) deleted++;
        }
        return deleted;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = extras.getParcelable("clip_data");
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        Bundle result = new Bundle();
        result.putParcelable("result", ask(method, uris));
        return result;
    }

    /** ParcelFileDescriptor.dup of a descriptor: the same open file, as on a device, not Robolectric's copy of it. */
    @Implements(ParcelFileDescriptor.class)
    public static class Descriptor extends ShadowParcelFileDescriptor {
        @Implementation
        protected static ParcelFileDescriptor dup(FileDescriptor descriptor) throws IOException {
            int fd = ReflectionHelpers.getField(descriptor, "fd");
            return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** MediaMetadataRetriever reads the file behind a media uri as it is now, embedded picture included. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private Uri source;

        @Implementation
        protected void setDataSource(Context context, Uri uri) {
            source = uri;
            try { scan(item(uri)); } catch (FileNotFoundException notMedia) { /* read as Robolectric's */ }
            super.setDataSource(context, uri);
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            try {
                Artwork art = AudioFileIO.read(file(item(source))).getTag().getFirstArtwork();
                return art == null ? null : art.getBinaryData();
            } catch (Exception none) {
                return null;
            }
        }
    }
}
