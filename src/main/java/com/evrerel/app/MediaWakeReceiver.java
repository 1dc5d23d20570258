package com.evrerel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaWakeReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {}
}
