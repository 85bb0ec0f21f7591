/*
 * Drives playback end to end. Each test calls SpotAndroid methods through Start.call as the page
 * would, delivers the service starts the app requests with host(), and advances the main looper
 * with idle or await. It then reads back the scripts the app sent to the page through count, last
 * and state. The activity controller, the hosted service controller and Start.scripts hold the
 * shared state. Most tests end with stop(), which requires the service to have stopped itself
 * before destroying it.
 */
package com.garretec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.util.Base64;

import app.download.ArtworkTask;
import app.download.MusicUtils;
import app.download.PlaybackStatus;
import app.download.WaveformExtractor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Playback from the page through MainActivity and PlaybackService on the stub library (two 1.5 s
 * songs). The test plays the system's part for the service: host() delivers each started intent,
 * creating the service first, and stop() destroys it once it has stopped itself, which the
 * subscription check does on its first tick. Jobs are tried between the two.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Page.class)
public class PlaybackTest {
    /**
     * Content URIs of the two stub songs; QUEUE lists FLAC first and MP3 last, so MP3's end has no
     * next song.
     */
    static final String FLAC = "content://media/external/audio/media/1", MP3 = "content://media/external/audio/media/2";
    static final String QUEUE = "[{\"uri\":\"" + FLAC + "\",\"title\":\"Tono abierto\"},{\"uri\":\"" + MP3 + "\",\"title\":\"Tono de prueba\"}]";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Null until host() sees a started intent and set back to null by stop(), so the next start
     * builds a fresh service.
     */
    ServiceController<PlaybackService> host;

    @Before
    public void setUp() throws Exception {
        controller = Start.launch();
        activity = controller.get();
        Start.loadPage(activity);
        page("scan()");
        // Waits at most 100 rounds of 50 ms for the scan to reach the second song.
        for (int i = 0; i < 100 && !activity.nativeUris.contains(MP3); i++) idle(50);
        // Clears the scan's scripts so count and last only see what the test itself causes.
        Start.scripts.clear();
    }

    @After
    public void tearDown() {
        if (host != null) host.destroy();
        // running is a static flag on the service, so it is reset here rather than carried into
        // the next test.
        PlaybackService.running = false;
    }

    Object page(String call) throws Exception {
        return Start.call(activity.webView, "SpotAndroid", call);
    }

    PlaybackService play(String uri) throws Exception {
        // The fourth argument is the volume: the focus test expects the player back at 0.5 after
        // ducking.
        page("play(\"" + uri + "\",\"Tono\",\"Coro del Valle\",0.5,false)");
        return host();
    }

    PlaybackService host() {
        // Drains every service start the app queued; the first intent also builds and creates the
        // service, and each then reaches onStartCommand in order.
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (host == null) host = Robolectric.buildService(PlaybackService.class, next).create();
            host.withIntent(next).startCommand(0, 0);
        }
        return host.get();
    }

    void stop() {
        // Fails unless the service already called stopSelf; after destroying it, the static
        // instance must be null.
        assertTrue(shadowOf(host.get()).isStoppedBySelf());
        host.destroy();
        host = null;
        assertNull(PlaybackService.instance);
    }

    /** Runs the main looper through ms of its time, giving the app's threads at least as much real time. */
    static void idle(long ms) throws Exception {
        // Integer division drops any remainder, so idle(25) runs two 10 ms steps and idle(5) runs
        // none.
        for (long i = 0; i < ms / 10; i++, Thread.sleep(10)) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /** Waits for the app's threads, running what they post without moving the main looper's clock. */
    static void await(BooleanSupplier done) throws Exception {
        // Gives up after 500 tries of about 10 ms, so a condition that never holds costs about
        // five seconds and the following assertions report it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++, Thread.sleep(10)) ShadowLooper.idleMainLooper();
    }

    static int count(String prefix) {
        return (int) Start.scripts.stream().filter(s -> s.startsWith(prefix)).count();
    }

    static String last(String prefix) {
        String found = null;
        // Keeps overwriting found, so the result is the latest matching script, or null when none
        // matches.
        for (String script : Start.scripts) if (script.startsWith(prefix)) found = script;
        return found;
    }

    static JSONObject state() throws Exception {
        String script = last("nativeState({\"uri\"");
        // Drops the 12 characters of "nativeState(" and the closing parenthesis, leaving the JSON
        // argument.
        return new JSONObject(script.substring(12, script.length() - 1));
    }

    SharedPreferences prefs() {
        return activity.getSharedPreferences("spot", 0);
    }

    /** Hands Robolectric the song's decoded audio (1.5 s, 44.1 kHz mono): hz1 for the first half second, then hz2. */
    static void audio(String uri, int hz1, int hz2) {
        // 1.5 s of 44.1 kHz mono is 66150 samples, and at two bytes each that is 132300 bytes;
        // sample 22050 is the half-second switch from hz1 to hz2.
        ByteBuffer pcm = ByteBuffer.allocate(132300).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 66150; i++) pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * (i < 22050 ? hz1 : hz2) * i / 44100.0)));
        // A pass-through raw decoder is registered with the track, so decoding returns these
        // samples unchanged.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri), MediaFormat.createAudioFormat("audio/raw", 44100, 1), pcm.array());
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in)));
    }

    @Test
    public void playStartsInTheForegroundReportsTheSongAndTheCheckStopsItSavingItsState() throws Exception {
        PlaybackService s = play(FLAC);
        // Notification id 1 shows the service went into the foreground.
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        JSONObject state = state();
        assertEquals(FLAC, state.getString("uri"));
        assertFalse(state.getBoolean("paused"));
        assertEquals(1.5, state.getDouble("duration"), 0.01);
        // Advances 200 ms of looper time without sleeping; after the stop, the preferences must
        // hold FLAC and a position within 20 ms of 200.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        stop();
        // After the stop, the latest report marks the song paused.
        assertTrue(state().getBoolean("paused"));
        assertEquals(FLAC, prefs().getString("lastUri", ""));
        assertEquals(200.0, prefs().getLong("lastPosition", 0), 20.0);
    }

    @Test
    public void playWithAlbumLoadsTheAlbumAndLoopSetting() throws Exception {
        page("playWithAlbum(\"" + MP3 + "\",\"Tono de prueba\",\"Coro del Valle\",\"Pruebas abiertas\",1,true)");
        PlaybackService s = host();
        assertEquals("Pruebas abiertas", s.album);
        assertTrue(s.player.isLooping());
        assertEquals(MP3, state().getString("uri"));
        stop();
    }

    @Test
    public void commandsChangeTheRunningPlayerAndAreReported() throws Exception {
        PlaybackService s = play(FLAC);
        page("command(\"PAUSE\",0)");
        assertTrue(state().getBoolean("paused"));
        page("command(\"SEEK\",1.25)");
        // The seek lands on the looper, so 20 ms run before the position is read: 1.25 s must read
        // as 1250 ms.
        idle(20);
        assertEquals(1250L, s.getPosition());
        page("command(\"VOLUME\",0.3)");
        assertEquals(0.3F, shadowOf(s.player).getLeftVolume(), 1e-6);
        page("command(\"LOOP\",1)");
        assertTrue(s.player.isLooping());
        page("command(\"PLAY\",0)");
        assertFalse(state().getBoolean("paused"));
        // STOP must add no script; once the service is gone, PLAY adds exactly one script and
        // starts no service.
        int reported = Start.scripts.size();
        page("command(\"STOP\",0)");
        assertEquals(reported, Start.scripts.size());
        stop();
        page("command(\"PLAY\",0)");
        assertEquals(reported + 1, Start.scripts.size());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void stopPlaybackSavesThePositionAndStops() throws Exception {
        PlaybackService s = play(FLAC);
        // Seeks on the service directly rather than through the page; the 1.0 s must be saved as
        // about 1000 ms.
        s.handleCommand("SEEK", 1.0);
        idle(20);
        page("stopPlayback()");
        // stopPlayback reaches the service as a started intent, so host() must deliver it before
        // stop() can see the self-stop.
        host();
        stop();
        assertEquals(1000.0, prefs().getLong("lastPosition", 0), 100.0);
    }

    @Test
    public void theTrackEndFollowsThePlaybackQueue() throws Exception {
        PlaybackService s = play(FLAC);
        page("playbackQueue('" + QUEUE + "')");
        // The queue is set only after the app's own threads handle the call, so the test waits
        // before letting the song end.
        await(() -> s.queue != null);
        // 1600 ms passes FLAC's 1.5 s end, so the service moves to MP3, the next queue entry.
        idle(1600);
        assertEquals(MP3, s.uri);
        assertEquals("Tono de prueba", s.title);
        assertEquals(MP3, state().getString("uri"));
        stop();
    }

    @Test
    public void energyReachesThePageOnlyWhileTheMiniPlayerShowsInAFocusedWindow() throws Exception {
        // A 1000 Hz tone in both halves must give the middle of the three bands the most energy.
        audio(FLAC, 1000, 1000);
        PlaybackService s = play(FLAC);
        page("miniVisible(true)");
        idle(300);
        // Without window focus, visibility alone sends no energy frames.
        assertEquals(0, count("nativeState({\"energy\""));
        controller.windowFocusChanged(true);
        // Gaining focus makes the activity ask the page for syncMiniVisibility(), which the test
        // answers with miniVisible(true).
        assertEquals("syncMiniVisibility()", Start.scripts.get(Start.scripts.size() - 1));
        page("miniVisible(true)");
        idle(300);
        String script = last("nativeState({\"energy\"");
        // Takes the three comma-separated band values between the brackets of the latest energy
        // report.
        String[] e = script.substring(script.indexOf('[') + 1, script.indexOf(']')).split(",");
        assertTrue(Float.parseFloat(e[1]) > Float.parseFloat(e[0]) && Float.parseFloat(e[1]) > Float.parseFloat(e[2]));
        page("miniVisible(false)");
        int frames = count("nativeState({\"energy\"");
        idle(300);
        // After miniVisible(false), no further frames arrive in 300 ms.
        assertEquals(frames, count("nativeState({\"energy\""));
        stop();
    }

    @Test
    public void theEqualizerIsReportedAppliedAndKept() throws Exception {
        page("equalizerState()");
        // Before any playback, the equalizer state is reported as an empty object.
        assertEquals("receiveEqualizer({})", last("receiveEqualizer("));
        play(FLAC);
        page("equalizerState()");
        // substring(17) drops "receiveEqualizer(" and the regex drops the trailing parenthesis,
        // leaving the JSON.
        JSONObject state = new JSONObject(last("receiveEqualizer(").substring(17).replaceFirst("\\)$", ""));
        assertTrue(state.getBoolean("available"));
        assertFalse(state.getBoolean("enabled"));
        int bands = state.getJSONArray("bands").length();
        // Builds a zero-level array of the reported length: with 5 bands, 2 × 5 = 10 characters
        // give "[0,0,0,0,0" and the appended bracket closes it; this fits up to 10 bands.
        page("setEqualizer(true,\"" + "[0,0,0,0,0,0,0,0,0,0]".substring(0, 2 * bands) + "]\")");
        assertTrue(new JSONObject(last("receiveEqualizer(").substring(17).replaceFirst("\\)$", "")).getBoolean("enabled"));
        assertTrue(activity.getSharedPreferences("spot-equalizer", 0).getBoolean("enabled", false));
        // The next song's player must come up with the equalizer still enabled.
        page("play(\"" + MP3 + "\",\"Tono\",\"\",1,false)");
        assertTrue(host().equalizer.getEqualizerState().getBoolean("enabled"));
        stop();
    }

    @Test
    public void theLastSongIsOfferedAfterALibraryLoadAndResumedWhenAHeadsetConnects() throws Exception {
        prefs().edit().putString("lastUri", MP3).putLong("lastPosition", 750L).commit();
        page("scan()");
        idle(1000);
        // The saved 750 ms is offered as 0.75 s, and the slashes in the URI appear escaped as \/
        // in the script.
        assertEquals("finishNativeLibrary(\"" + MP3.replace("/", "\\/") + "\",0.75)", last("finishNativeLibrary("));
        // A connected A2DP state must start a service that plays the saved song.
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        idle(50);
        PlaybackService s = host();
        assertEquals(MP3, s.uri);
        assertTrue(s.isPlaying());
        stop();
        // With the bluetooth preference false, the same broadcast must start no service.
        prefs().edit().putBoolean("bluetooth", false).commit();
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        idle(50);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void unpluggedHeadphonesPauseAndMediaButtonsPlayPauseAndSkip() throws Exception {
        PlaybackService s = play(FLAC);
        s.queue = new org.json.JSONArray(QUEUE);
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(20);
        assertFalse(s.isPlaying());
        // Calls the media session's callback stub directly with the system UI package, pid 1 and
        // uid 1000, as the system does for media buttons.
        Object system = ReflectionHelpers.getField(s.session, "mCbStub");
        for (String button : new String[] {"onPlay", "onPause", "onNext", "onPrevious"}) {
            ReflectionHelpers.callInstanceMethod(system, button, ClassParameter.from(String.class, "com.android.systemui"),
                    ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1000));
            idle(20);
            // Expected per button: onPlay plays FLAC, onPause pauses it, onNext plays MP3 from the
            // queue, and onPrevious plays FLAC again.
            assertEquals(button, !button.equals("onPause"), s.isPlaying());
            assertEquals(button.equals("onNext") ? MP3 : FLAC, s.uri);
        }
        stop();
    }

    @Test
    public void editingThePlayingSongPausesItAndResumesItWhereItNowIs() throws Exception {
        // A 60 s song with no preparation delay, so the position after the edit is not near the
        // end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FLAC), new ShadowMediaPlayer.MediaInfo(60000, 0));
        PlaybackService s = play(FLAC);
        long token = s.loadToken;
        page("renameSong(\"" + FLAC + "\",\"Tono renombrado\")");
        // The rename asks for a system confirmation; the test waits until that request exists,
        // then answers yes.
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        Start.scripts.clear();
        StubMediaStore.answer(activity, true);
        // The reload after the edit shows as a new load token, which must be exactly one higher.
        await(() -> s.loadToken != token);
        // While reloading, the service reports the song paused.
        assertTrue(Start.scripts.toString(), count("nativeState({\"uri\":\"" + FLAC.replace("/", "\\/") + "\",\"paused\":true") > 0);
        assertEquals(token + 1, s.loadToken);
        // The resumed song takes its title from the updated library entry.
        assertEquals(activity.songLibrary.get(FLAC).optString("title"), s.title);
        assertTrue(s.isPlaying());
        stop();
    }

    @Test
    public void theSubscriptionCheckStopsTheServiceOnItsFirstTickEvenWithAForgedReceipt() throws Exception {
        SharedPreferences subscription = activity.getSharedPreferences("spot_monthly_subscription272", 0);
        // ensureIdentity runs first so the receipt can copy whatever installation id the
        // subscription preferences hold.
        MusicUtils.ensureIdentity(activity);
        long now = System.currentTimeMillis() / 1000;
        // expires_at is 2592000 s (30 × 86400) after activated_at, matching duration_days.
        subscription.edit().putString("receipt", new JSONObject().put("license_id", "0123456789abcdef01234567")
                .put("installation_id", subscription.getString("id", "")).put("activated_at", now).put("expires_at", now + 2592000L)
                .put("duration_days", 30).put("signature", Base64.encodeToString(new byte[384], Base64.NO_WRAP)).toString()).commit();
        PlaybackService s = play(FLAC);
        // The service has already stopped itself by the time play returns.
        assertTrue(shadowOf(s).isStoppedBySelf());
        Start.scripts.clear();
        // Over the next 1.1 s the player keeps playing, but no state script reaches the page.
        idle(1100);
        assertTrue(s.isPlaying());
        assertEquals(0, count("nativeState("));
        stop();
    }

    @Test
    public void reportsOfAnOlderLoadAreDropped() throws Exception {
        PlaybackService s = play(FLAC);
        MediaPlayer first = s.player;
        long old = s.loadToken;
        // MP3 gets a 1.5 s duration and a 500 ms preparation delay, so the new load is not ready
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP3), new ShadowMediaPlayer.MediaInfo(1500, 500));
        page("play(\"" + MP3 + "\",\"Tono\",\"\",1,false)");
        host();
        // Firing the first player's prepared listener late must not mark the current load ready.
        shadowOf(first).invokePreparedListener();
        assertFalse(s.ready);
        // A status and an artwork tagged with the old token must both be ignored.
        new PlaybackStatus(s, old).publishStatus("late");
        new ArtworkTask(s, old, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 1).run();
        assertFalse(Start.scripts.get(Start.scripts.size() - 1).contains("late"));
        assertNull(s.artwork);
        // 600 ms outlasts the 500 ms preparation, so MP3 then plays and is reported.
        idle(600);
        assertTrue(s.isPlaying());
        assertEquals(MP3, state().getString("uri"));
        stop();
    }

    @Test
    public void focusLossPausesDuckingLowersTheVolumeAndALongPauseGivesFocusBack() throws Exception {
        PlaybackService s = play(FLAC);
        // Calls the listener from the service's last focus request directly with each focus
        // change.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(s.audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.1, and a gain restores the 0.5 given by play().
        assertEquals(0.1F, shadowOf(s.player).getLeftVolume(), 1e-6);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.5F, shadowOf(s.player).getLeftVolume(), 1e-6);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(s.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(s.isPlaying());
        // After a permanent loss, a later gain does not resume playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(s.isPlaying());
        // At 29 s of looper time the request is not yet abandoned; one more second abandons the
        // service's own focus request.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertNull(shadowOf(s.audioManager).getLastAbandonedAudioFocusRequest());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(s.focusRequest, shadowOf(s.audioManager).getLastAbandonedAudioFocusRequest());
        stop();
    }

    @Test
    public void aLoopedSongStartsAgainAndTheLastOfTheQueueStops() throws Exception {
        // MP3 is the queue's last entry, so its end has no next song.
        PlaybackService s = play(MP3);
        s.queue = new org.json.JSONArray(QUEUE);
        s.handleCommand("LOOP", 1);
        // 1700 ms passes the 1.5 s end; with LOOP on, the same song is playing again.
        idle(1700);
        assertEquals(MP3, s.uri);
        assertTrue(s.isPlaying());
        s.handleCommand("LOOP", 0);
        // Seeking to 1.0 s leaves 0.5 s, which 800 ms outlasts; with looping off, the last song
        // stops and is reported paused.
        s.handleCommand("SEEK", 1.0);
        idle(800);
        assertEquals(MP3, s.uri);
        assertFalse(s.isPlaying());
        assertTrue(state().getBoolean("paused"));
        stop();
    }

    @Test
    public void theSavedPositionIsRestoredUnlessItIsNearTheEnd() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FLAC), new ShadowMediaPlayer.MediaInfo(60000, 0));
        prefs().edit().putString("lastUri", FLAC).putLong("lastPosition", 20000L).commit();
        // RESTORE reopens lastUri at the saved 20000 ms position.
        activity.startService(new Intent(activity, PlaybackService.class).setAction("RESTORE"));
        PlaybackService s = host();
        assertEquals(20000L, s.getPosition());
        // On stop, 59 s of the 60 s song is saved as about 59000 ms.
        s.handleCommand("SEEK", 59.0);
        idle(20);
        stop();
        assertEquals(59000.0, prefs().getLong("lastPosition", 0), 100.0);
        activity.startService(new Intent(activity, PlaybackService.class).setAction("RESTORE"));
        // A position that close to the end is not restored: playback opens at 0.
        assertEquals(0L, host().getPosition());
        stop();
        // A STOP start still has the service stop itself and leaves lastUri in place.
        activity.startService(new Intent(activity, PlaybackService.class).setAction("STOP"));
        host();
        stop();
        assertEquals(FLAC, prefs().getString("lastUri", ""));
    }

    @Test
    public void theWaveformSplitsThreeBandsFromTheWindowStartAndDropsAnOlderSong() throws Exception {
        // 100 Hz for the first half second and 10000 Hz after it, so the low and high bands
        // dominate in turn.
        audio(FLAC, 100, 10000);
        WaveformExtractor w = new WaveformExtractor(activity);
        float[][] frames = (float[][]) w.decodeWaveform(FLAC, 0L, 0).payload;
        // 30 frames for 1.5 s is 50 ms a frame: frame 5 (250 ms) lies in the low tone and frame 20
        // (1 s) in the high tone.
        assertEquals(30, frames.length);
        assertTrue(frames[5][0] > frames[5][1] && frames[5][0] > frames[5][2]);
        assertTrue(frames[20][2] > frames[20][0] && frames[20][2] > frames[20][1]);
        // Starting at 500 ms skips 10 frames and leaves 20, whose first matches frames[10]; the
        // start time comes back as the token.
        PlaybackStatus later = w.decodeWaveform(FLAC, 500L, 0);
        assertEquals(500L, later.token);
        assertEquals(20, ((float[][]) later.payload).length);
        assertEquals(frames[10][2], ((float[][]) later.payload)[0][2], 1e-6);
        // A negative last argument and an http stream URL both yield null.
        assertNull(w.decodeWaveform(FLAC, 0L, -1));
        assertNull(w.decodeWaveform("https://radio.example/stream", 0L, 0));
        // The final frame's high band is nonzero, so the decode reaches the end of the audio.
        assertNotEquals(0, frames[29][2], 0);
    }
}
