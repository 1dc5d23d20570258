/*
 * Handles the status broadcast of a PackageInstaller session. A pending-user-action status starts
 * the system confirmation activity carried in the intent, and success only shows a toast. Every
 * other status is mapped to a message and shown. After that message, AppUpdater.DEFAULT_APK_URL is
 * opened with ACTION_VIEW, even when the user cancelled.
 */
package com.evrerel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

/**
 * 安装结果回执接收器。
 * 需要用户确认时拉起系统确认界面；安装成功时提示；
 * 其余状态用 Toast 显示原因，并回退到浏览器下载 apk。
 */
public class InstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "AppUpdater";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing status extra is treated as a generic failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String sysMsg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.d(TAG, "install result status=" + status + " sysMsg=" + sysMsg);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm;
            // API 33 added the typed getParcelableExtra; older releases only offer the untyped,
            // now deprecated form.
            if (Build.VERSION.SDK_INT >= 33) {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                @SuppressWarnings("deprecation")
                Intent legacy = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                confirm = legacy;
            }
            try {
                if (confirm != null) {
                    // NEW_TASK is required because a receiver's context is not an activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(confirm);
                } else {
                    // With no confirmation intent to start, the user is pointed to the
                    // unknown-apps permission setting instead.
                    Toast.makeText(ctx, "请到「设置 → 允许安装未知应用」开启权限后重试", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "launch confirm ui error", e);
                Toast.makeText(ctx, "无法启动安装确认界面，请手动前往设置开启权限", Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(ctx, "更新完成，正在启动新版本…", Toast.LENGTH_SHORT).show();
            return;
        }

        String msg;
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            msg = "您已取消安装";
        } else if (status == PackageInstaller.STATUS_FAILURE_BLOCKED) {
            msg = "安装被阻止，请到「设置 → 允许安装未知应用」开启本应用的安装权限";
        } else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT) {
            msg = "与已安装应用冲突，请先卸载旧版本再试";
        } else if (status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
            msg = "安装包与当前设备不兼容";
        } else if (status == PackageInstaller.STATUS_FAILURE_INVALID) {
            msg = "安装包无效（下载可能不完整，请重试）";
        } else if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
            msg = "设备存储空间不足";
        } else {
            // Any status not listed above, generic STATUS_FAILURE included, shows the system
            // message, or the status code if that message is empty.
            msg = sysMsg != null && !sysMsg.isEmpty() ? sysMsg : "未知错误（状态码 " + status + "）";
        }
        // Only the generic STATUS_FAILURE gets the extra line suggesting a reinstall.
        Toast.makeText(ctx, "更新安装失败：" + msg
                + (status == PackageInstaller.STATUS_FAILURE
                    ? "\n若多次失败，请先卸载本应用，再从下载页安装最新版。" : ""),
                Toast.LENGTH_LONG).show();

        // 安装失败 → 回退到浏览器直接下载 apk，由用户手动安装
        try {
            // Reached after every failure branch, including user abort; an exception when starting
            // the activity is only logged.
            Intent browser = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(AppUpdater.DEFAULT_APK_URL));
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(browser);
        } catch (Exception e) {
            Log.w(TAG, "open apk url failed", e);
        }
    }
}
