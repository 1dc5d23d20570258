/*
 * Foreground audio service that owns a single MediaPlayer and drives it from intents handled in
 * onStartCommand: play, a load that does not start playback, pause, resume, seek and stop.
 * loadAndPlay replaces any player, uses a cached local file when AudioCache has one and otherwise
 * streams the URL while downloading it, then prepares asynchronously. onPrepared seeks to the
 * position PlayerManager holds and starts only if PlayerManager reports playing. State goes back
 * to PlayerManager through setServiceState, once a second from a main-looper runnable, and also to
 * the MediaSession and the ongoing notification. The prepared flag guards every position and
 * duration read.
 */
package com.evrerel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 音频前台服务（渐进拉流）。
 *
 * 职责：
 *   1. 点通知、或连接的蓝牙设备发起的播放命令 → 收到 yx.action.PLAY 等 Intent
 *   2. 持有 MediaPlayer，保留前台通知，即便 App 未启动后台也能继续播放
 *   3. 通过 PlayerManager 把当前进度/状态写给 MainActivity UI
 */
public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Passed to the notification builder on API 26 and above. createChannel registers it with low
     * importance and no sound.
     */
    public static final String CHANNEL_ID = "yx_music_channel";
    /**
     * The same id is used by startForeground and updateNotif, so each update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIF_ID = 19001;

    /**
     * Null while no track is loaded. releasePlayer sets it back to null.
     */
    private MediaPlayer mp;
    /**
     * True only between onPrepared and the next releasePlayer. Reading position or duration while
     * it is false is avoided throughout.
     */
    private boolean prepared = false;
    /**
     * Set once startForeground has run. Until then updateNotif does nothing.
     */
    private boolean foreground = false;
    private AudioManager am;
    private AudioFocusRequest focusReq;
    private BtWakeReceiver btReceiver;
    /**
     * Kept from the last intent that carried them, so commands without extras, such as resume or
     * seek, reuse the current track.
     */
    private String title = "", url = "";

    /**
     * Main-looper handler that runs the one-second progress loop.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Runnable progressRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // PlayerManager is initialised before the session and media-button registration, which
        // both reach it through PlayerManager.get().
        PlayerManager.get().init(getApplicationContext());
        createChannel();
        registerBt();
        setupMediaSession();
        PlayerManager.get().registerMediaButton(getApplicationContext());
    }

    // ===== MediaSession =====

    private MediaSession mediaSession;

    /**
     * Any failure leaves mediaSession null. syncMediaMetadata, syncPlaybackState and buildNotif
     * all check for null and skip session work in that case.
     */
    private void setupMediaSession() {
        try {
            mediaSession = new MediaSession(this, "EvreRelMediaSession");
            mediaSession.setFlags(
                    MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            PlaybackState.Builder psb = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO);
            mediaSession.setPlaybackState(psb.build());
            // Every callback forwards to PlayerManager rather than touching mp directly.
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    PlayerManager.get().resume(); }
                @Override public void onPause() {
                    PlayerManager.get().pause(); }
                public void onPlayPause() {
                    // Toggles on PlayerManager's notion of playing, not on mp.isPlaying().
                    PlayerManager pm = PlayerManager.get();
                    if (pm.isPlaying()) pm.pause();
                    else pm.resume();
                }
                @Override public void onSkipToNext() {
                    PlayerManager.get().next(); }
                @Override public void onSkipToPrevious() {
                    PlayerManager.get().prev(); }
                @Override
                public void onSeekTo(long pos) {
                    // Narrows the session's long millisecond position to the int that
                    // PlayerManager.seek takes.
                    PlayerManager.get().seek((int) pos); }
            });
            mediaSession.setActive(true);
        } catch (Throwable ignored) {
            mediaSession = null;
        }
    }

    private void syncMediaMetadata() {
        if (mediaSession == null) return;
        try {
            MediaMetadata.Builder mb = new MediaMetadata.Builder();
            // An empty title falls back to the default app label, matching the notification title.
            mb.putString(MediaMetadata.METADATA_KEY_TITLE,
                    title.isEmpty() ? "芸曦美音频" : title);
            mb.putString(MediaMetadata.METADATA_KEY_ARTIST, "芸曦美");
            mediaSession.setMetadata(mb.build());
        } catch (Throwable ignored) {}
    }

    private void syncPlaybackState(boolean playing) {
        if (mediaSession == null) return;
        // Only two states are reported, so buffering or stopped show as paused.
        int state = playing
                ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        try {
            // Uses the same action set as setupMediaSession, so the controls stay the same on
            // every state update.
            PlaybackState.Builder psb = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO);
            // The position comes from PlayerManager rather than mp, and the speed is fixed at
            // normal.
            psb.setState(state, PlayerManager.get().getPosition(), 1.0f);
            mediaSession.setPlaybackState(psb.build());
        } catch (Throwable ignored) {}
    }

    private void createChannel() {
        // Notification channels exist only from API 26. Below that buildNotif uses the
        // channel-less builder.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "芸曦美音频", NotificationManager.IMPORTANCE_LOW);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
    }

    private void registerBt() {
        // Listens for ACL connections and for headset or A2DP connection changes. If registration
        // throws, btReceiver stays null and onDestroy skips the unregister.
        try {
            btReceiver = new BtWakeReceiver();
            IntentFilter f = new IntentFilter();
            f.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            f.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            f.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(btReceiver, f);
        } catch (Throwable ignored) {
            btReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service. The current state is
        // left untouched.
        if (intent == null) return START_STICKY;

        String action = intent.getAction();
        if (action == null) action = "";

        String newTitle = intent.getStringExtra(PlayerManager.EXTRA_TITLE);
        String newUrl = intent.getStringExtra(PlayerManager.EXTRA_URL);
        // -1 means no position was supplied, and ACTION_SEEK then does nothing.
        int pos = intent.getIntExtra(PlayerManager.EXTRA_POS, -1);

        // Extras overwrite the stored title and url only when present.
        if (newTitle != null) title = newTitle;
        if (newUrl != null) url = newUrl;

        switch (action) {
            case PlayerManager.ACTION_PLAY:
                loadAndPlay(true);
                break;
            case PlayerManager.ACTION_BOOT:
                // Loads without requesting focus. Playback begins in onPrepared only if
                // PlayerManager already reports playing.
                loadAndPlay(false);
                break;
            case PlayerManager.ACTION_PAUSE:
                pausePlayback();
                break;
            case PlayerManager.ACTION_RESUME:
            case PlayerManager.ACTION_RESUME_BT:
                resumePlayback();
                break;
            case PlayerManager.ACTION_SEEK:
                // A seek is dropped while there is no player, while it is still preparing, or when
                // no position was given.
                if (mp != null && prepared && pos >= 0) mp.seekTo(pos);
                break;
            case PlayerManager.ACTION_STOP:
                // 退出：先把停播报给 PlayerManager，界面不再显示播放中
                pausePlayback();
                stopSelf();
                break;
            default:
                // An empty or unknown action only makes sure the foreground notification is shown
                // and current.
                startForegroundIfNeeded();
                updateNotif();
                break;
        }
        return START_STICKY;
    }

    private void loadAndPlay(boolean autoPlay) {
        // Releases the previous player first, so only one MediaPlayer exists at a time.
        releasePlayer();
        PlayerManager.get().persist();

        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            mp.setOnPreparedListener(this);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);

            // Prefers the cached file. When there is none, the URL is streamed and a download
            // starts alongside it.
            String local = AudioCache.cachedPath(getApplicationContext(), url);
            if (local != null) {
                mp.setDataSource(local);
            } else {
                mp.setDataSource(url);
                cacheInBackground(url);
            }
            prepared = false;
            // Focus is requested only for an auto-play load, so a load without auto-play takes no
            // audio focus here.
            if (autoPlay) requestFocus();
            startForegroundIfNeeded();
            syncMediaMetadata();
            updateNotif();
            // Runs last, after the listeners are attached, so onPrepared is delivered for this
            // player.
            mp.prepareAsync();
        } catch (Exception e) {
            // Any setup failure releases the new player (so a later resume loads afresh) and is
            // reported as stopped, with zero position and duration.
            releasePlayer();
            PlayerManager.get().setServiceState(false, 0, 0, 0);
        }
    }

    private void cacheInBackground(String u) {
        final Context ctx = getApplicationContext();
        // Each call starts a new thread that nothing waits for or cancels.
        new Thread(() -> AudioCache.download(ctx, u)).start();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        PlayerManager pm = PlayerManager.get();
        // Resumes from PlayerManager's recorded position. For example, 45000 seeks to 45 s before
        // starting, while 0 skips the seek and plays from the start.
        int target = pm.getPosition();
        if (target > 0) {
            try {
                mediaPlayer.seekTo(target);
            } catch (Exception ignored) {}
        }
        if (pm.isPlaying()) {
            mediaPlayer.start();
            requestFocus();
        }
        startForegroundIfNeeded();
        // Reports the real position and duration back, then starts the progress loop so
        // PlayerManager keeps receiving updates.
        pm.setServiceState(pm.isPlaying(), mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration(), 0);
        syncPlaybackState(pm.isPlaying());
        startProgress();
        updateNotif();
    }

    private void resumePlayback() {
        // Handles three cases. With no player it does a full auto-play load. While the player is
        // preparing it returns and leaves the start to onPrepared. When prepared it seeks to the
        // stored position and starts.
        PlayerManager pm = PlayerManager.get();
        if (mp == null) {
            loadAndPlay(true);
            return;
        }
        if (!prepared) return;
        if (pm.getPosition() > 0) {
            try { mp.seekTo(pm.getPosition()); } catch (Exception ignored) {}
        }
        requestFocus();
        try { mp.start(); } catch (Exception ignored) {}
        pm.setServiceState(true, mp.getCurrentPosition(), mp.getDuration(), 0);
        syncPlaybackState(true);
        updateNotif();
    }

    private void pausePlayback() {
        // Audio focus is abandoned and paused state is reported even when nothing was playing.
        if (mp != null && mp.isPlaying()) {
            try { mp.pause(); } catch (Exception ignored) {}
        }
        abandonFocus();
        PlayerManager pm = PlayerManager.get();
        // While the player is still preparing it has no position or duration to read: -1 and 0
        // keep the last known values.
        pm.setServiceState(false,
                mp != null ? (prepared ? mp.getCurrentPosition() : -1) : 0,
                mp != null && prepared ? mp.getDuration() : 0, 0);
        syncPlaybackState(false);
        updateNotif();
    }

    private void startForegroundIfNeeded() {
        // startForeground runs once per service instance. Later changes go through updateNotif.
        if (foreground) return;
        foreground = true;
        startForeground(NOTIF_ID, buildNotif(PlayerManager.get().isPlaying()));
    }

    private void startProgress() {
        // Cancels any earlier loop first, so only one runnable is ever posted.
        stopProgress();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mp != null && prepared) {
                    PlayerManager.get().setServiceState(
                            mp.isPlaying(), mp.getCurrentPosition(), mp.getDuration(), 0);
                }
                // Reposts itself every 1000 ms even while unprepared, until stopProgress removes
                // it.
                ui.postDelayed(this, 1000);
            }
        };
        ui.postDelayed(progressRunnable, 1000);
    }

    private void stopProgress() {
        if (progressRunnable != null) {
            ui.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    private Notification buildNotif(boolean playing) {
        int piFlags = Build.VERSION.SDK_INT >= 23
                ? PendingIntent.FLAG_IMMUTABLE : 0;

        // Request codes 1 to 4 differ, so the four PendingIntents are kept apart. FLAG_IMMUTABLE
        // is applied from API 23.
        PendingIntent openIntent = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), piFlags);
        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, MusicService.class).setAction(PlayerManager.ACTION_STOP), piFlags);
        PendingIntent resume = PendingIntent.getService(this, 3,
                new Intent(this, MusicService.class).setAction(PlayerManager.ACTION_RESUME), piFlags);
        PendingIntent pause = PendingIntent.getService(this, 4,
                new Intent(this, MusicService.class).setAction(PlayerManager.ACTION_PAUSE), piFlags);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);

        b.setContentTitle(title.isEmpty() ? "芸曦美音频" : title)
            .setContentText(playing ? "正在播放 · 连接蓝牙可续播"
                    : "已暂停 · 点通知或连蓝牙续播")
            .setSmallIcon(R.drawable.ic_notify)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_logo))
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(Notification.PRIORITY_LOW)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "退出", stop);
        b.setColor(0xC46B4F);

        // Media style is attached only when a session exists, linking the notification to its
        // token.
        if (mediaSession != null) {
            Notification.MediaStyle ns = new Notification.MediaStyle();
            ns.setMediaSession(mediaSession.getSessionToken());
            b.setStyle(ns);
        }

        // Adds a single toggle button: pause while playing, play while paused.
        if (playing && pause != null) {
            b.addAction(android.R.drawable.ic_media_pause, "暂停", pause);
        } else if (!playing && resume != null) {
            b.addAction(android.R.drawable.ic_media_play, "播放", resume);
        }

        return b.build();
    }

    private void updateNotif() {
        // Nothing is posted before startForeground, so no separate notification appears early.
        if (!foreground) return;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIF_ID, buildNotif(PlayerManager.get().isPlaying()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void requestFocus() {
        if (am == null) return;
        try {
            // On API 26 and above the request is kept in focusReq, so abandonFocus releases the
            // same request. Older APIs identify the request by its listener.
            if (Build.VERSION.SDK_INT >= 26) {
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setOnAudioFocusChangeListener(afChangeListener)
                        .build();
                am.requestAudioFocus(focusReq);
            } else {
                am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ignored) {}
    }

    /** Gives the focus back on pause, stop and destroy; resuming requests it again. */
    private void abandonFocus() {
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                if (focusReq != null) am.abandonAudioFocusRequest(focusReq);
            } else {
                am.abandonAudioFocus(afChangeListener);
            }
        } catch (Exception ignored) {}
    }

    private final AudioManager.OnAudioFocusChangeListener afChangeListener =
            focusChange -> {
                // Only permanent focus loss pauses playback. Transient losses and ducking are
                // ignored.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                        && mp != null && mp.isPlaying()) {
                    pausePlayback();
                }
            };

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        PlayerManager pm = PlayerManager.get();
        // Stops the progress loop first so it does not report over the end-of-track state.
        stopProgress();
        int idx = pm.getCurrentIndex();
        // Advances only when a later item exists. With a queue of 3, index 1 calls next(), while
        // index 2 (the last) reports stopped with position 0 and the duration kept.
        if (pm.getQueue().size() > 1 && idx >= 0 && idx < pm.getQueue().size() - 1) {
            pm.next();
        } else {
            pm.setServiceState(false, 0, mediaPlayer.getDuration(), 0);
            syncPlaybackState(false);
            updateNotif();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The broken player is released, so a resume loads the track again.
        releasePlayer();
        PlayerManager.get().setServiceState(false, 0, 0, 0);
        syncPlaybackState(false);
        updateNotif();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        stopProgress();
        if (mp != null) {
            // stop and release each have their own try, so a failing stop still releases. prepared
            // is cleared even when there was no player.
            try { mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
        prepared = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
        abandonFocus();
        try {
            // btReceiver is null when registration failed, and the unregister is skipped then.
            if (btReceiver != null) unregisterReceiver(btReceiver);
        } catch (Exception ignored) {}
        PlayerManager.get().unregisterMediaButton(getApplicationContext());
        if (mediaSession != null) {
            try { mediaSession.setActive(false); mediaSession.release(); } catch (Exception ignored) {}
            mediaSession = null;
        }
        foreground = false;
        // Passing true also removes the ongoing notification.
        stopForeground(true);
    }
}
