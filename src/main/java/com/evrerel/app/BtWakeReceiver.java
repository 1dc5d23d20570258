package com.evrerel.app;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 蓝牙设备连上时续播已加载、已暂停的音频（MusicService 动态注册）。 */
public class BtWakeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        String a = intent.getAction();
        boolean connected = BluetoothDevice.ACTION_ACL_CONNECTED.equals(a)
                || ((BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(a) || BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(a))
                    && intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED);
        PlayerManager pm = PlayerManager.get();
        if (connected && pm.hasTrack() && !pm.isPlaying()) pm.resumeFromBt();
    }
}
