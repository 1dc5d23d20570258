/*
 * Turns media button broadcasts into PlayerManager calls. Only ACTION_MEDIA_BUTTON intents whose
 * key event is ACTION_DOWN are handled, so one press acts once. init(ctx) runs before every
 * command so the player is set up even when no activity started it.
 */
package com.evrerel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/** 耳机/蓝牙媒体键：按下时交给 PlayerManager（清单中声明，进程未启动时也会唤起）。 */
public class MediaWakeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent ev = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (ev == null || ev.getAction() != KeyEvent.ACTION_DOWN) return;
        PlayerManager pm = PlayerManager.get();
        pm.init(ctx);
        switch (ev.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY: pm.resume(); break;
            // PAUSE acts only while playing. PLAY_PAUSE and HEADSETHOOK toggle, NEXT and PREVIOUS
            // skip tracks, and any other key code is ignored.
            case KeyEvent.KEYCODE_MEDIA_PAUSE: if (pm.isPlaying()) pm.pause(); break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (pm.isPlaying()) pm.pause(); else pm.resume();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT: pm.next(); break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: pm.prev(); break;
        }
    }
}
