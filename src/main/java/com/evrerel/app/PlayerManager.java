/*
 * Holds the app-wide playback state for one audio queue and drives MusicService by sending it
 * action intents. Control calls such as playQueue, next and pause update the fields, save them to
 * SharedPreferences, start the service with the matching action and then notify listeners. The
 * service reports progress back through setServiceState. init must run first: until then no intent
 * is sent and nothing is saved. After init, the restored track is present but not marked as
 * playing.
 */
package com.evrerel.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PlayerManager {

    /**
     * Intent actions the service receives; every intent also carries the current title, url and a
     * position extra.
     */
    public static final String ACTION_PLAY       = "yx.action.PLAY";
    public static final String ACTION_PAUSE      = "yx.action.PAUSE";
    public static final String ACTION_RESUME     = "yx.action.RESUME";
    public static final String ACTION_STOP       = "yx.action.STOP";
    public static final String ACTION_SEEK       = "yx.action.SEEK";
    public static final String ACTION_BOOT       = "yx.action.BOOT";
    public static final String ACTION_RESUME_BT  = "yx.action.RESUME_BT";
    public static final String EXTRA_URL         = "url";
    public static final String EXTRA_TITLE       = "title";
    public static final String EXTRA_POS         = "pos";

    /**
     * Shared instance, created on the first get().
     */
    private static PlayerManager inst;

    private Context appCtx;
    private SharedPreferences sp;

    private String  currentTitle  = "";
    private String  currentUrl    = "";
    private String  currentCover  = "";
    private boolean playing       = false;
    private int     duration      = 0;
    private int     position      = 0;
    private int     bufferPercent = 0;
    private List<AudioItem> queue = new ArrayList<>();
    /**
     * Stays -1 until a queue is set; loadCurrent ignores any index outside the queue.
     */
    private int index = -1;

    /**
     * Kept free of nulls and duplicates by addListener.
     */
    private final List<Listener> listeners = new ArrayList<>();

    /** 音频队列项 */
    public static class AudioItem {
        public final String title;
        public final String url;
        public final String cover;

        public AudioItem(String title, String url, String cover) {
            this.title = title;
            this.url   = url;
            this.cover = cover;
        }
    }

    public interface Listener {
        void onStateChanged();
    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized PlayerManager get() {
        if (inst == null) inst = new PlayerManager();
        return inst;
    }

    /**
     * 初始化（只生效一次）
     */
    public void init(Context ctx) {
        if (appCtx != null) return;
        // Later init calls are ignored; only the application context is kept, so no Activity is
        // held.
        appCtx = ctx.getApplicationContext();
        sp = appCtx.getSharedPreferences("yx_player", Context.MODE_PRIVATE);
        restore();
    }

    /** 恢复上次播放信息 */
    private void restore() {
        if (sp == null) return;
        currentTitle = sp.getString("title", "");
        currentUrl   = sp.getString("url", "");
        currentCover = sp.getString("cover", "");
        position     = sp.getInt("pos", 0);
        // duration and bufferPercent stay 0 until the service reports through setServiceState.
        playing      = false;
    }

    // ── 查询 ──────────────────────────────────────────────────────────────

    public String  getTitle()       { return currentTitle; }
    public String  getUrl()         { return currentUrl; }
    public String  getCover()       { return currentCover; }
    public boolean isPlaying()      { return playing; }
    public int     getDuration()    { return duration; }
    public int     getPosition()    { return position; }
    public int     getBufferPercent(){ return bufferPercent; }
    /**
     * An empty url means nothing was loaded or stop() ran; pause, resume, resumeFromBt and
     * bootLoad then do nothing.
     */
    public boolean hasTrack()       { return currentUrl != null && !currentUrl.isEmpty(); }
    /**
     * Returns a copy, so callers cannot change the live queue.
     */
    public List<AudioItem> getQueue() { return new ArrayList<>(queue); }
    public int     getCurrentIndex() { return index; }
    public void    playAt(int i) {
        // Out-of-range indices are ignored; with 3 items, playAt(3) does nothing.
        if (i >= 0 && i < queue.size()) {
            index = i;
            loadCurrent(true);
            startService(ACTION_PLAY);
            notifyListeners();
        }
    }

    // ── 监听 ──────────────────────────────────────────────────────────────

    public void addListener(Listener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void notifyListeners() {
        // Iterates a copy, so a listener may remove itself inside onStateChanged.
        for (Listener l : new ArrayList<>(listeners)) {
            if (l != null) l.onStateChanged();
        }
    }

    // ── 控制 ──────────────────────────────────────────────────────────────

    public void play(String title, String url, String cover) {
        // Replaces the whole queue with this single item.
        List<AudioItem> q = new ArrayList<>();
        q.add(new AudioItem(title, url, cover));
        playQueue(q, 0);
    }

    public void playQueue(List<AudioItem> items, int startIndex) {
        if (items == null || items.isEmpty()) return;
        queue = new ArrayList<>(items);
        // Invalid start indices fall back to 0; with 2 items, 5 or -1 both start at item 0.
        index = (startIndex < 0 || startIndex >= queue.size()) ? 0 : startIndex;
        loadCurrent(true);
        startService(ACTION_PLAY);
        notifyListeners();
    }

    private void loadCurrent(boolean resetPosition) {
        if (index < 0 || index >= queue.size()) return;
        AudioItem item = queue.get(index);
        // Nulls become empty strings, so hasTrack and the saved preferences never see null.
        currentTitle = item.title != null ? item.title : "";
        currentUrl   = item.url != null ? item.url : "";
        currentCover = item.cover != null ? item.cover : "";
        // Marked as playing before the service starts; startService clears this again if the start
        // is refused.
        playing = true;
        if (resetPosition) position = 0;
        // Saved at once, so the stored title, url and position always belong to the same track.
        persist();
    }

    public void prev() {
        if (!queue.isEmpty() && index > 0) {
            index--;
            loadCurrent(true);
            startService(ACTION_PLAY);
            notifyListeners();
        } else {
            // At the first item, or with an empty queue, restarts the current track from 0
            // instead.
            seek(0);
        }
    }

    public void next() {
        // There is no wrap-around; with 3 items at index 2, nothing happens.
        if (!queue.isEmpty() && index < queue.size() - 1) {
            index++;
            loadCurrent(true);
            startService(ACTION_PLAY);
            notifyListeners();
        }
    }

    public void pause() {
        if (!hasTrack()) return;
        playing = false;
        // Saves the current position so a later restore resumes from the paused point.
        persist();
        startService(ACTION_PAUSE);
        notifyListeners();
    }

    public void resume() {
        if (!hasTrack()) return;
        playing = true;
        startService(ACTION_RESUME);
        notifyListeners();
    }

    /** 蓝牙媒体键触发的恢复播放 */
    public void resumeFromBt() {
        if (!hasTrack()) return;
        playing = true;
        // Uses its own action, so the service can tell a media-key resume from a UI resume.
        startService(ACTION_RESUME_BT);
        notifyListeners();
    }

    public void seek(int ms) {
        // Negative targets clamp to 0, so seek(-500) sends 0 in EXTRA_POS.
        if (ms < 0) ms = 0;
        position = ms;
        startService(ACTION_SEEK, ms);
        notifyListeners();
    }

    /** 开机恢复：通知 Service 加载媒体，但不标记为播放中 */
    public void bootLoad() {
        if (!hasTrack()) return;
        // Listeners are not notified; the service only prepares the media.
        playing = false;
        startService(ACTION_BOOT);
    }

    public void stop() {
        playing = false;
        currentTitle = ""; currentUrl = ""; currentCover = "";
        position = 0; duration = 0; bufferPercent = 0;
        // Sent after the fields are cleared, so the intent carries an empty title and url; persist
        // then saves the empty track for the next restore.
        startService(ACTION_STOP);
        persist();
        notifyListeners();
    }

    public void setServiceState(boolean playing, int position, int duration, int bufferPercent) {
        this.playing = playing;
        // A negative position or a non-positive duration means unknown and keeps the old value;
        // for example (true, -1, 0, 40) sets playing and buffer 40 and leaves position and
        // duration unchanged.
        if (position >= 0)       this.position        = position;
        if (duration > 0)        this.duration        = duration;
        this.bufferPercent = bufferPercent;
        if (appCtx != null && position >= 0) {
            // Only the position is written here; title, url and cover are saved by persist().
            sp.edit().putInt("pos", position).apply();
        }
        notifyListeners();
    }

    public void persist() {
        if (sp == null) return;
        sp.edit()
                .putString("title", currentTitle)
                .putString("url",   currentUrl)
                .putString("cover", currentCover)
                .putInt("pos",      position)
                .apply();
    }

    // ── 内部 ──────────────────────────────────────────────────────────────

    private void startService(String action) {
        // -1 in EXTRA_POS means no seek target.
        startService(action, -1);
    }

    private void startService(String action, int pos) {
        if (appCtx == null) return;
        try {
            Intent i = new Intent(appCtx, MusicService.class);
            i.setAction(action);
            // Extras come from the current fields, so callers must update them before sending, as
            // loadCurrent does.
            i.putExtra(EXTRA_TITLE, currentTitle);
            i.putExtra(EXTRA_URL,   currentUrl);
            i.putExtra(EXTRA_POS,   pos);
            // From API 26, a service started this way must call startForeground soon after, or the
            // system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appCtx.startForegroundService(i);
            } else {
                appCtx.startService(i);
            }
        } catch (Exception e) {
            // Refused (e.g. started from the background): no service plays, so nothing is playing.
            playing = false;
        }
    }

    // ── 媒体键注册 ────────────────────────────────────────────────────────

    public void registerMediaButton(Context ctx) {
        // Any failure is swallowed, leaving media keys unregistered.
        try {
            AudioManager am = (AudioManager) ctx.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            am.registerMediaButtonEventReceiver(
                    new ComponentName(ctx.getApplicationContext(), MediaWakeReceiver.class));
        } catch (Exception ignored) {}
    }

    public void unregisterMediaButton(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            // Uses the same component as registerMediaButton, so it removes that registration.
            am.unregisterMediaButtonEventReceiver(
                    new ComponentName(ctx.getApplicationContext(), MediaWakeReceiver.class));
        } catch (Exception ignored) {}
    }
}
