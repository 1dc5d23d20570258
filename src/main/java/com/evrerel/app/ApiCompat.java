/*
 * Wraps calls that exist only on newer Android API levels (runtime permissions on StudyActivity,
 * notification channel and builder, audio focus request builder) in static pass-through methods.
 * None of them checks the SDK level, so callers must do that before calling.
 */
package com.evrerel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioFocusRequest;

/**
 * 集中存放需要较新 API 级别的系统调用。
 */
public final class ApiCompat {

    /** 6.0+ (API 23) 运行时权限检查 */
    public static int checkSelfPermission(StudyActivity activity, String permission) {
        // Returns the platform's grant constant for the permission, unchanged.
        return activity.checkSelfPermission(permission);
    }

    /** 6.0+ (API 23) 运行时权限请求 */
    public static void requestPermissions(StudyActivity activity, String[] perms, int req) {
        // The result arrives through the activity's permission callback with the same request code
        // `req`.
        activity.requestPermissions(perms, req);
    }

    /** 8.0+ (API 26) 通知渠道 */
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /** 8.0+ (API 26) 通知 Builder */
    public static Notification.Builder createNotificationBuilder(Context ctx, String channelId) {
        return new Notification.Builder(ctx, channelId);
    }

    /** 8.0+ (API 26) 音频焦点请求 Builder */
    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int gain) {
        return new AudioFocusRequest.Builder(gain);
    }

    /** 空操作 */
    public static void noop() {
    }
}
