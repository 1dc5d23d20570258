/*
 * Checks the PlayerManager singleton and MusicService working together. PlayerManager asks for
 * playback by starting the service with intents. deliver() hands each queued intent to one
 * ServiceController, the way the system would, and then idles the main looper so ShadowMediaPlayer
 * prepares and fires its callbacks. setUp registers both test URLs with a 5000 ms duration. The
 * tests read the player notification under id 19001 and press its actions. They cover the
 * notification buttons, the Bluetooth receiver, queue bounds, recovery from errors, media keys and
 * playing from the download cache.
 */
package com.evrerel.app;

import static com.evrerel.app.AppTestSupport.find;
import static com.evrerel.app.AppTestSupport.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import com.evrerel.stubs.BackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final String A1 = "https://data.example/audio/a1.mp3", A3 = "https://data.example/audio/a3.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerManager pm;
    private ServiceController<MusicService> svc;
    /**
     * Raised for each delivered command, so every startCommand gets a new id as the system gives.
     */
    private int startId;

    @After public void settle() throws Exception { AppTestSupport.settle(); }
    @Before public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        pm = PlayerManager.get();
        // Gives the singleton the context it uses to start MusicService; it is done before any
        // play call.
        pm.init(app);
        media(A1, 5000);
        media(A3, 5000);
    }

    private static void media(String src, int ms) {
        // Registers a source so ShadowMediaPlayer knows its duration; the second MediaInfo
        // argument is the preparation delay, here 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** Hands the intents the app started on to MusicService, as the system does, and lets the player prepare. */
    private MusicService deliver() {
        // Drains every started intent in order. The service is created once, from the first
        // intent, and later intents reuse the same controller.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (svc == null) svc = Robolectric.buildService(MusicService.class, i).create();
            svc.withIntent(i).startCommand(0, ++startId);
        }
        // Runs the posted prepare and listener work, so the player state has settled when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return svc.get();
    }

    private static List<PlayerManager.AudioItem> queue(String... urls) {
        List<PlayerManager.AudioItem> q = new ArrayList<>();
        // Titles follow position ("第1篇", "第2篇", ...), and the third field is left empty.
        for (String u : urls) q.add(new PlayerManager.AudioItem("第" + (q.size() + 1) + "篇", u, ""));
        return q;
    }

    private Notification notif() {
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(19001);
    }

    /** The user taps a notification button. */
    private void tapAction(String title) throws Exception {
        // Fires the matching action's PendingIntent and delivers the service intent it starts; the
        // test fails if no action has that title.
        for (Notification.Action a : notif().actions) if (a.title.toString().equals(title)) { a.actionIntent.send(); deliver(); return; }
        fail("no notification action " + title);
    }

    private static String labels(Notification n) {
        StringBuilder sb = new StringBuilder();
        // Joins the action titles with spaces, for example "退出 暂停".
        for (Notification.Action a : n.actions) sb.append(a.title).append(' ');
        return sb.toString().trim();
    }

    @Test public void serviceGoesForegroundAndObeysNotificationAndBluetooth() throws Exception {
        // MainActivity is built so that its mini player can be tapped at the end.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pm.playQueue(queue(A1, A3), 0);
        MusicService s = deliver();
        assertTrue(pm.isPlaying());
        assertEquals(5000, pm.getDuration());
        Notification fg = shadowOf(s).getLastForegroundNotification();
        assertEquals("第1篇", fg.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("退出 暂停", labels(fg));
        // The foreground notification carries a media session token.
        assertNotNull(fg.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        tapAction("暂停");
        assertFalse(pm.isPlaying());
        assertEquals("退出 播放", labels(notif()));
        // Pausing gives up audio focus.
        assertNotNull(shadowOf(app.getSystemService(android.media.AudioManager.class)).getLastAbandonedAudioFocusRequest());
        tapAction("播放");
        assertTrue(pm.isPlaying());
        assertEquals("退出 暂停", labels(notif()));

        // Bluetooth: the receiver MusicService registered resumes a paused track once the device is connected
        pm.pause();
        deliver();
        // A device that is only connecting must not resume playback; only the ACL-connected
        // broadcast does.
        app.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTING));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pm.isPlaying());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pm.isPlaying());
        // peek leaves the intent queued so the deliver() below still hands it to the service.
        assertEquals(PlayerManager.ACTION_RESUME_BT, shadowOf(app).peekNextStartedService().getAction());
        deliver();
        assertEquals("退出 暂停", labels(notif()));

        tapAction("退出");
        // The exit action stops the service itself and leaves the player not playing.
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(pm.isPlaying());
        tap(find(main, "播放"));                          // the mini player resumes the track, not pauses it
        assertEquals(PlayerManager.ACTION_RESUME, shadowOf(app).peekNextStartedService().getAction());
    }

    @Test public void queuePlaysNextOnCompletionAndKeepsItsBounds() {
        pm.playQueue(queue(A1, A3), 0);
        deliver();
        // Idling past the 5000 ms duration lets the completion callback move to the next item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));   // a1 ends
        assertEquals(1, pm.getCurrentIndex());
        assertEquals(A3, pm.getUrl());
        // The current URL is saved in the "yx_player" preferences, so it survives a restart.
        assertEquals(A3, app.getSharedPreferences("yx_player", 0).getString("url", ""));   // kept for a restart
        deliver();
        assertTrue(pm.isPlaying());
        // When the last item ends, the queue stops and stays on index 1 instead of wrapping
        // around.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));   // last item ends: stop there
        assertFalse(pm.isPlaying());
        assertEquals(1, pm.getCurrentIndex());
        assertEquals("已暂停 · 点通知或连蓝牙续播", notif().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("退出 播放", labels(notif()));

        pm.next();                                       // no wrap
        assertEquals(1, pm.getCurrentIndex());
        pm.prev();
        assertEquals(A1, pm.getUrl());
        // Seeking to 3000 ms first shows that prev on the first item rewinds it to 0 rather than
        // staying put.
        pm.seek(3000);
        pm.prev();                                       // at the first item: back to its start
        assertEquals(0, pm.getCurrentIndex());
        assertEquals(0, pm.getPosition());
        // A negative seek is clamped to 0.
        pm.seek(-5);
        assertEquals(0, pm.getPosition());
        pm.playQueue(queue(A1, A3), 5);                  // start out of range: first item
        assertEquals(0, pm.getCurrentIndex());
        pm.playQueue(new ArrayList<>(), 0);              // empty queue changes nothing
        assertEquals(A1, pm.getUrl());
    }

    @Test public void resumeAfterAPausedPrepareAnErrorOrABadSourceStartsAgain() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer the app creates is recorded, so the size of the list tells how often
        // playback was rebuilt. EMULATE makes calls made in the wrong state fail the way they do
        // on a device.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);   // calls in a wrong state fail as on a phone
            players.add(shadow);
        });
        String slow = "https://data.example/audio/slow.mp3", bad = "https://data.example/audio/bad.mp3";
        // Duration 5000 ms with a 1000 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), new ShadowMediaPlayer.MediaInfo(5000, 1000));   // prepares in a second
        pm.play("第1篇", slow, "");
        deliver();
        // The pause arrives while the player is still preparing; after 1100 ms it has prepared,
        // and resume must then really start it.
        pm.pause();                                      // still preparing
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        pm.resume();
        deliver();
        assertTrue(players.get(0).isReallyPlaying());
        // the stream breaks: the notification shows it stopped, and resume loads the track again
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals("退出 播放", labels(notif()));
        pm.resume();
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // A second player means resume after the error loaded the track again instead of
        // restarting the broken one.
        assertEquals(2, players.size());
        assertTrue(players.get(1).isReallyPlaying());
        // a source the player refuses: resume tries it afresh
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new java.io.IOException("bad source"));
        pm.play("第2篇", bad, "");
        deliver();
        assertFalse(pm.isPlaying());
        pm.resume();
        deliver();
        // Four players in total: the two above, one for play(bad) and a fresh one for resume.
        assertEquals(4, players.size());
    }

    @Test public void refusedServiceStartIsNotPlaying() throws Exception {
        // Clears the singleton by reflection so that init takes the refusing context below.
        AppTestSupport.set(PlayerManager.class, "inst", null);
        PlayerManager refused = PlayerManager.get();
        refused.init(new android.content.ContextWrapper(app) {   // the system refuses, e.g. from the background
            // getApplicationContext returns the wrapper itself, so the manager keeps using the
            // override that throws and cannot reach the real application.
            @Override public android.content.Context getApplicationContext() { return this; }
            @Override public android.content.ComponentName startForegroundService(Intent i) { throw new IllegalStateException("not allowed"); }
        });
        refused.play("第1篇", A1, "");
        // When starting the service throws, play must not report playing.
        assertFalse(refused.isPlaying());
    }

    private void key(int action, int code) {
        // An explicit broadcast to MediaWakeReceiver carrying the key event; idling the looper
        // runs onReceive before the asserts.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaWakeReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void mediaButtonsDriveThePlayer() {
        pm.playQueue(queue(A1, A3), 0);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(pm.isPlaying());
        // Clears the started services so the next check sees only what the second pause starts.
        shadowOf(app).clearStartedServices();
        // With nothing playing, the pause key starts no service.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);          // nothing plays: no service is started for it
        assertNull(shadowOf(app).getNextStartedService());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(pm.isPlaying());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);          // key-ups are ignored
        assertTrue(pm.isPlaying());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(pm.isPlaying());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(pm.isPlaying());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(A3, pm.getUrl());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(A1, pm.getUrl());
    }

    @Test public void secondPlayReadsTheDownloadedFile() throws Exception {
        // BackendStub serves the audio file that the player downloads alongside the stream.
        BackendStub.start();
        pm.play("第1篇", A1, "");
        deliver();                                       // streams the url, downloads alongside
        // Waits until the cache reports a path. The path must not end in ".tmp", so the cache
        // reports a file only once it is complete.
        AppTestSupport.waitFor(() -> AudioCache.cachedPath(app, A1) != null);
        String local = AudioCache.cachedPath(app, A1);
        assertTrue(new File(local).length() > 0);
        assertFalse(local.endsWith(".tmp"));
        // The local file is registered with 7000 ms, so the duration shows which source the second
        // play used.
        media(local, 7000);                              // the local file differs from the stream only in duration
        pm.play("第1篇", A1, "");
        deliver();
        assertEquals(7000, pm.getDuration());
        assertTrue(pm.isPlaying());
    }

    @Test public void audioTheStandInDoesNotHoldEndsInAnErrorAndNothingPlays() throws Exception {
        BackendStub.start();
        String gone = "https://data.example/audio/gone.mp3";
        // A preparation delay of -1 means the source never prepares.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(gone), new ShadowMediaPlayer.MediaInfo(0, -1));   // it never prepares
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        pm.play("已下架的文章", gone, "");
        // After this download the cache still has no path for the URL.
        AudioCache.download(app, gone);
        assertNull(AudioCache.cachedPath(app, gone));    // the stand-in has no such audio
        deliver();
        // the phone's player, streaming it, fails with an I/O error
        player[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertFalse(pm.isPlaying());
        assertFalse(player[0].isReallyPlaying());
    }
}
