/*
 * Runs one numbered action against the main activity: most modes call a single activity method,
 * some schedule further tasks on the main handler or UI thread, and a few run longer jobs inline.
 * Mode 6 rescans device audio from MediaStore and replaces the activity's song map, mode 7 ends a
 * location request and reports its fix, and mode 8 finds device songs missing from the library and
 * sends their URIs to the page. The scan and sync jobs clear their activity flags, libraryScanning
 * and nativeSyncPending, in finally blocks, so the flags are reset whether the job succeeds or
 * fails.
 */
package app.download;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.garretec.app.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable task; the mode fixed at construction decides everything run does, so one activity can
 * be wrapped several times with different modes.
 */
public final class MainActivityTask implements Runnable {
	public final int mode;
	public final MainActivity activity;

	public MainActivityTask(MainActivity activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public void run() {
		MainActivity activity = this.activity;
		// Any mode outside 0 to 16 falls through to the default branch.
		switch (mode) {
			case 0:
				activity.requestNativeSync(false);
				return;
			case 1:
				activity.closeOverlayWebViews();
				return;
			case 2:
				activity.requestNativeSync(true);
				return;
			case 3:
				// Goes through runOnUiThread so the mode 7 location teardown runs on the UI
				// thread.
				activity.runOnUiThread(new MainActivityTask(activity, 7));
				return;
			case 4:
				activity.navigateOverlayBack();
				return;
			case 5:
				activity.navigateOverlayBack();
				return;
			case 6:
			try {
				activity.importDownloads();
				LinkedHashMap<String, JSONObject> next = new LinkedHashMap<>();
				// Columns wanted from MediaStore; relative_path is appended only on Android Q and
				// later.
				ArrayList<String> cols = new ArrayList<>(Arrays.asList("_id", "title", "artist", "album", "_display_name", "duration", "_size", "date_added", "is_music", "mime_type"));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) cols.add("relative_path");
				// Sorted by title ascending, and the LinkedHashMap keeps that order for the
				// rebuilt library.
				try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols.toArray(new String[0]), null, null, "title ASC")) {
					// A null cursor is turned into an exception so the catch below shows the
					// scan-failed status instead of replacing the library.
					if (c == null) throw new IOException("MediaStore unavailable");
					// getColumnIndex gives -1 for an absent column, such as relative_path before
					// Q, so each read below checks for a non-negative index first.
					int id = c.getColumnIndex("_id"), title = c.getColumnIndex("title"), artist = c.getColumnIndex("artist"),
							album = c.getColumnIndex("album"), name = c.getColumnIndex("_display_name"),
							duration = c.getColumnIndex("duration"), size = c.getColumnIndex("_size"),
							added = c.getColumnIndex("date_added"), music = c.getColumnIndex("is_music"),
							mime = c.getColumnIndex("mime_type"), path = c.getColumnIndex("relative_path");
					while (c.moveToNext()) {
						String fileTitle = title >= 0 ? c.getString(title) : "";
						String fileArtist = artist >= 0 ? c.getString(artist) : "";
						String fileAlbum = album >= 0 ? c.getString(album) : "";
						String fileName = name >= 0 ? c.getString(name) : "";
						String filePath = path >= 0 ? c.getString(path) : "";
						String fileMime = mime >= 0 ? c.getString(mime) : "";
						// A missing or null is_music value counts as music (1).
						int isMusic = music >= 0 && !c.isNull(music) ? c.getInt(music) : 1;
						// Recordings are left out of the scanned library.
						if (MainActivity.isRecordingFile(fileTitle, fileArtist, fileAlbum, fileName, filePath)) continue;
						String uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(id)).toString();
						// Missing title, artist or album get fallback labels; the title falls back
						// to the display name.
						JSONObject metadata = activity.buildSongJson(uri, MainActivity.titleOrFallback(fileTitle, fileName), MainActivity.titleOrFallback(fileArtist, "Artista desconocido"), MainActivity.titleOrFallback(fileAlbum, "Sin álbum"), "Dispositivo");
						// Duration arrives in milliseconds and is stored in seconds, e.g. 215000
						// becomes 215.0.
						if (duration >= 0 && !c.isNull(duration)) metadata.put("duration", c.getLong(duration) / 1000.0);
						metadata.put("displayName", MainActivity.titleOrFallback(fileName, metadata.optString("title"))).put("mime", fileMime == null ? "" : fileMime).put("isMusic", isMusic);
						if (size >= 0 && !c.isNull(size)) metadata.put("size", c.getLong(size));
						// date_added is in seconds and is stored in milliseconds, e.g. 1700
						// becomes 1700000.
						if (added >= 0 && !c.isNull(added)) metadata.put("addedAt", c.getLong(added) * 1000L);
						if (filePath != null && !filePath.isEmpty()) metadata.put("relativePath", filePath);
						JSONObject previous = activity.songLibrary.get(uri);
						// The favourite flag and a user-edited title (customTitle) carry over from
						// the previous entry for the same URI, so a rescan does not lose them.
						metadata.put("fav", previous != null && previous.optBoolean("fav"));
						if (previous != null && previous.optBoolean("customTitle")) metadata.put("title", previous.optString("title", metadata.optString("title"))).put("customTitle", true);
						next.put(uri, metadata);
					}
				}
				activity.scanDownloads(next);
				// Manually chosen songs in the "Seleccionadas" folder survive the rescan even
				// though MediaStore did not return them, unless they are recordings or already
				// present.
				for (Map.Entry<String, JSONObject> old : activity.songLibrary.entrySet()) if ("Seleccionadas".equals(old.getValue().optString("folder")) && !MainActivity.isRecording(old.getValue())) next.putIfAbsent(old.getKey(), old.getValue());
				// An empty scan never wipes a non-empty library: the old one is resent, a status
				// is shown, and the finally block still clears libraryScanning.
				if (next.isEmpty() && !activity.songLibrary.isEmpty()) {
					activity.sendLibrary();
					activity.showStatus("Pandora no encontró canciones nuevas. Tu biblioteca se conserva; revisa el permiso de música.", "Pandora found no new songs. Your library is kept; check music access.");
					return;
				}
				// The library is replaced only after the scan finished, so an error before clear
				// leaves the old songs in place.
				activity.applyGenres(next);
				activity.songLibrary.clear();
				activity.songLibrary.putAll(next);
				activity.nativeUris.clear();
				// nativeUris is rebuilt to hold exactly the scanned URIs.
				activity.nativeUris.addAll(next.keySet());
				activity.saveLibrary();
				activity.sendLibrary();
			} catch (Exception | OutOfMemoryError error) {
				activity.showStatus("No se pudo completar el escaneo. Tu biblioteca anterior sigue guardada; puedes elegir canciones.", "Scan could not complete. Your previous library is saved; you can choose songs.");
			} finally { activity.libraryScanning.set(false); }
			return;
			case 7:
			// Cancels the scheduled stop, unregisters the listener if one is active, then consumes
			// lastLocation so a later request starts empty.
			activity.mainHandler.removeCallbacks(activity.stopLocationRunnable);
			LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			if (activity.locationRequesting && locationManager != null && activity.locationListener != null) try { locationManager.removeUpdates(activity.locationListener); } catch (Exception ignored) { }
			activity.locationRequesting = false;
			activity.locationListener = null;
			Location location = activity.lastLocation;
			activity.lastLocation = null;
			if (location == null) {
				// Without a fix the page receives a failure result with reason no_fix; with one, a
				// DispatchTask in mode 5 handles it on the task executor.
				activity.sendToPage("receiveNativeRadioLocation({success:false,reason:'no_fix'})");
			} else {
				activity.taskExecutor.execute(new DispatchTask(activity, location, 5));
			}
			return;
			case 8:
				syncPendingSongs();
				return;
			case 9:
				activity.navigateOverlayBack();
				return;
			case 10:
				MainActivityTask task = new MainActivityTask(activity, 14);
				DownloadDialogController controller = activity.downloadDialog;
				// The reload (mode 14) goes through the download dialog controller wrapped in a
				// DispatchTask while the controller is busy; otherwise it runs at once.
				if (controller.isBusy()) controller.runOnUiThread(new DispatchTask(controller, task, 11)); else task.run();
				return;
			case 11:
				activity.closeOverlayWebViews();
				return;
			case 12:
				activity.cancelDownload();
				return;
			case 13:
				// Two native syncs are scheduled, 1.4 and 5.2 seconds later.
				activity.mainHandler.postDelayed(new MainActivityTask(activity, 15), 1400L);
				activity.mainHandler.postDelayed(new MainActivityTask(activity, 16), 5200L);
				return;
			case 14:
				// Reloads only the topmost WebView in the stack, if the stack has one.
				WebView view = activity.webViewStack.peekLast();
				if (view != null) {
					view.reload();
				}
				return;
			case 15:
				activity.requestNativeSync(true);
				return;
			case 16:
				activity.requestNativeSync(true);
				return;
			default:
				MainActivity.processPendingTitles(activity);
				return;
		}
	}

	/**
	 * Finds device audio not yet in the library and sends up to 120 of their URIs to the page as a
	 * JSON array, without changing songLibrary.
	 */
	private void syncPendingSongs() {
		MainActivity activity = this.activity;
		try {
				// A copy, so candidates can be collected without touching songLibrary.
				LinkedHashMap<String, JSONObject> next = new LinkedHashMap<>(activity.songLibrary);
				HashSet<String> libraryNames = new HashSet<>();
				// Name and size of every known song, used to skip duplicates stored under another URI.
				for (JSONObject metadata : activity.songLibrary.values()) {
					String name = metadata.optString("displayName", metadata.optString("title")).toLowerCase(Locale.ROOT);
					long size = metadata.optLong("size", -1);
					if (!name.isEmpty() && size > 0) libraryNames.add(name + "|" + size);
				}
				// Columns are read by position below, so this order must match the indexes used;
				// index 8 exists only when relative_path was added on Q and later.
				ArrayList<String> cols = new ArrayList<>(Arrays.asList("_id", "title", "artist", "album", "_display_name", "mime_type", "_size", "is_music"));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) cols.add("relative_path");
				// Newest files first, so the 12000-row and 120-URI limits keep the most recently
				// added songs.
				try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols.toArray(new String[0]), null, null, "date_added DESC")) {
					if (c != null) {
						int row = 0;
						// moveToNext runs before the counter check, so at most 12000 rows are
						// examined, indexes 0 through 11999.
						while (c.moveToNext() && row++ < 12000) {
							long id = c.getLong(0);
							long size = c.isNull(6) ? 0 : c.getLong(6);
							// Rows with no size or size zero are skipped.
							if (size <= 0) continue;
							String uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString();
							if (next.containsKey(uri)) continue;
							String title = c.getString(1), artist = c.getString(2), album = c.getString(3), name = c.getString(4), type = c.getString(5);
							int music = c.isNull(7) ? 1 : c.getInt(7);
							String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? c.getString(8) : "";
							if (MainActivity.isRecordingFile(title, artist, album, name, path)) continue;
							JSONObject song = activity.buildSongJson(uri, MainActivity.titleOrFallback(title, name), MainActivity.titleOrFallback(artist, "Artista desconocido"), MainActivity.titleOrFallback(album, "Sin álbum"), "Dispositivo");
							song.put("displayName", MainActivity.titleOrFallback(name, song.optString("title"))).put("size", size).put("mime", type == null ? "" : type).put("isMusic", music);
							if (path != null && !path.isEmpty()) song.put("relativePath", path);
							next.put(uri, song);
						}
					}
				}
				activity.scanDownloads(next);
				HashSet<String> sentNames = new HashSet<>();
				JSONArray pending = new JSONArray();
				for (Map.Entry<String, JSONObject> entry : next.entrySet()) {
					JSONObject song = entry.getValue();
					String uri = entry.getKey();
					// Only URIs the library does not yet hold, and that are not recordings, become
					// pending.
					if (activity.songLibrary.containsKey(uri) || MainActivity.isRecording(song)) continue;
					String name = song.optString("displayName", song.optString("title")).toLowerCase(Locale.ROOT);
					long size = song.optLong("size", -1);
					// The duplicate key is the lowercased display name plus size, e.g. "Song.MP3"
					// at 4096 bytes gives "song.mp3|4096".
					String key = name + "|" + size;
					// A song whose name and size match a library song or an already pending one is
					// skipped as a copy under another URI; songs without a positive size are never
					// deduplicated.
					if (size > 0 && (libraryNames.contains(key) || !sentNames.add(key))) continue;
					pending.put(uri);
					if (pending.length() >= 120) break;
				}
				// Sent even when the array is empty.
				activity.sendToPage("spotPandoraNativePending267(" + pending.toString() + ")");
		} catch (Exception | OutOfMemoryError error) {
			// Best effort: a failed sync only leaves the pending list unsent.
		} finally {
			// Cleared in every case, including after an error.
			activity.nativeSyncPending.set(false);
		}
	}

}
