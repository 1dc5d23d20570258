/*
 * Runs in-app updates: a background thread reads version.json and compares its versionCode with
 * the installed one, then the UI thread shows an update dialog that is either skippable or forced.
 * "Update now" downloads the APK into the file ApkProvider names, with a progress dialog, checks
 * its size against the size from version.json, and then installs. Installation first checks the
 * unknown-sources permission and the signer, and tries a PackageInstaller session before falling
 * back to installer intents. Two static fields link the steps: expectedSize, written by the check
 * and read after the download, and progressDialog, set when a download starts and cleared by
 * dismissProgress.
 */
package com.evrerel.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;

public class AppUpdater {
    public static final String VERSION_URL = "https://downloads.example/d/version.json";
    public static final String DEFAULT_APK_URL = "https://downloads.example/d/app.apk";
    /**
     * Preferences file and key that store the versionCode the user chose to skip.
     */
    private static final String PREFS = "evrerel_update";
    private static final String KEY_SKIP = "skip_version";

    public static void checkUpdate(Activity activity) {
        checkUpdate(activity, false);
    }

    /**
     * `manual` turns on toasts for "checking", "up to date" and failures, and it bypasses the
     * skipped-version rule. Automatic checks fail silently.
     */
    public static void checkUpdate(Activity activity, boolean manual) {
        if (activity == null || activity.isFinishing()) return;
        if (manual) Toast.makeText(activity, "正在检查更新…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                String json = httpGet(VERSION_URL);
                // httpGet returns null for non-200 or any error. Throwing here lets the catch show
                // this message in manual mode.
                if (json == null) throw new java.io.IOException("网络异常，请稍后重试");
                JSONObject j = new JSONObject(json);
                // A missing versionCode defaults to 1, which reads as "up to date" whenever the
                // installed code is 1 or more.
                int newVersionCode = j.optInt("versionCode", 1);
                String versionName = j.optString("versionName", "");
                boolean forceUpdate = j.optBoolean("forceUpdate", false);
                // The default applies only when the key is absent. An empty apkUrl is replaced
                // with DEFAULT_APK_URL when the download starts.
                String apkUrl = j.optString("apkUrl", DEFAULT_APK_URL);
                String releaseNotes = j.optString("releaseNotes", "");
                String storeUrl = j.optString("storeUrl", "");
                // Stored before the version comparison, so it is overwritten even when no dialog
                // follows. A missing size gives -1, which later disables the size check.
                expectedSize = j.optLong("size", -1);

                // A failed lookup returns -1, so any server versionCode of 0 or more counts as
                // newer and the dialog is shown.
                int currentVersionCode = getCurrentVersionCode(activity);
                // For example, server 12 and installed 12 stops here. Server 13 continues.
                if (newVersionCode <= currentVersionCode) {
                    if (manual) activity.runOnUiThread(() -> Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show());
                    return;
                }

                // 自动检查且非强制更新时跳过已忽略的版本
                if (!forceUpdate && !manual) {
                    SharedPreferences sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                    // Only an exact match is skipped. After skipping 12, a server versionCode of
                    // 13 is offered again.
                    if (sp.getInt(KEY_SKIP, -1) == newVersionCode) return;
                }

                activity.runOnUiThread(() -> {
                    // The activity may have finished while the request was in flight.
                    if (activity.isFinishing()) return;
                    showUpdateDialog(activity, newVersionCode, versionName, forceUpdate, apkUrl, releaseNotes, storeUrl);
                });
            } catch (Exception e) {
                if (manual) {
                    // Captured before posting. A null message appears as "null" in the toast.
                    String message = e.getMessage();
                    activity.runOnUiThread(() -> Toast.makeText(activity, "检查更新失败：" + message, Toast.LENGTH_SHORT).show());
                }
            }
        }).start();
    }

    private static int getCurrentVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A forced update makes the dialog non-cancellable and omits the "later" button, so "update
     * now" is the only way out. Each button takes weight 1, so two or three buttons split the row
     * evenly.
     */
    private static void showUpdateDialog(Activity activity, int newVersionCode, String versionName,
                                         boolean forceUpdate, String apkUrl, String releaseNotes, String storeUrl) {
        Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCancelable(!forceUpdate);
        dlg.setCanceledOnTouchOutside(!forceUpdate);
        LinearLayout root = Ui.linear(activity, LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 26), Ui.dp(activity, 24), Ui.dp(activity, 20));

        root.addView(Ui.text(activity, "发现新版本 v" + versionName, 19, Ui.TEXT, true));
        if (!releaseNotes.isEmpty()) {
            TextView notes = Ui.text(activity, releaseNotes, 14, Ui.SUBTEXT);
            notes.setLineSpacing(0, 1.4f);
            LinearLayout.LayoutParams lp = Ui.lpMatch();
            lp.setMargins(0, Ui.dp(activity, 12), 0, 0);
            notes.setLayoutParams(lp);
            root.addView(notes);
        }
        if (forceUpdate) {
            TextView force = Ui.text(activity, "本次为强制更新，需更新后才能继续使用", 12, Color.parseColor("#E05050"));
            LinearLayout.LayoutParams lp2 = Ui.lpMatch();
            lp2.setMargins(0, Ui.dp(activity, 10), 0, 0);
            force.setLayoutParams(lp2);
            root.addView(force);
        }

        LinearLayout actions = Ui.linear(activity, LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams alp = Ui.lpMatch();
        alp.setMargins(0, Ui.dp(activity, 20), 0, 0);
        actions.setLayoutParams(alp);

        if (!forceUpdate) {
            TextView later = Ui.text(activity, "稍后再说", 15, Ui.SUBTEXT, true);
            later.setGravity(Gravity.CENTER);
            later.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 12));
            LinearLayout.LayoutParams laterLp = new LinearLayout.LayoutParams(0, -2, 1);
            later.setLayoutParams(laterLp);
            later.setOnClickListener(v -> {
                // Stores this versionCode as skipped, so automatic checks stay silent until a
                // higher versionCode appears. Manual checks ignore it.
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putInt(KEY_SKIP, newVersionCode).apply();
                dlg.dismiss();
            });
            actions.addView(later);
        }

        // The store button appears only when version.json supplies a non-empty storeUrl.
        if (storeUrl != null && !storeUrl.isEmpty()) {
            TextView store = Ui.text(activity, "前往应用商店", 15, Ui.PRIMARY, true);
            store.setGravity(Gravity.CENTER);
            store.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 12));
            LinearLayout.LayoutParams storeLp = new LinearLayout.LayoutParams(0, -2, 1);
            store.setLayoutParams(storeLp);
            Ui.bg(store, Ui.rounded(activity, Color.parseColor("#F3ECFA"), 24));
            // Dismisses before launching, and only toasts if no app can open the link.
            store.setOnClickListener(v -> {
                dlg.dismiss();
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                    activity.startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(activity, "无法打开应用商店链接", Toast.LENGTH_SHORT).show();
                }
            });
            actions.addView(store);
        }

        TextView go = Ui.text(activity, "立即更新", 15, Color.WHITE, true);
        go.setGravity(Gravity.CENTER);
        go.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 12));
        LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(0, -2, 1);
        go.setLayoutParams(goLp);
        Ui.bg(go, Ui.gradient(activity, Ui.PINK, Ui.PRIMARY_DARK, 24));
        // The update dialog closes before the progress dialog opens.
        go.setOnClickListener(v -> {
            dlg.dismiss();
            downloadAndInstall(activity, apkUrl);
        });
        actions.addView(go);

        root.addView(actions);
        dlg.setContentView(root);
        styleDialog(dlg, activity);
        dlg.show();
    }

    /**
     * The transparent window background leaves only the root's own white visible, and the width is
     * 82% of the screen. For example, 1080 px gives (int) 885.6 = 885 px.
     */
    private static void styleDialog(Dialog dlg, Activity activity) {
        if (dlg.getWindow() == null) return;
        dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        lp.width = (int) (dm.widthPixels * 0.82);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dlg.getWindow().setAttributes(lp);
    }

    /**
     * -1 means the size is unknown and the download is not size-checked.
     */
    private static long expectedSize = -1;

    /**
     * Deletes any earlier file first so a stale or partial APK cannot be installed. The file comes
     * from ApkProvider, the same source used later to build the install URI.
     */
    private static void downloadAndInstall(Activity activity, String apkUrl) {
        File apk = ApkProvider.getApkFile(activity);
        if (apk.getParentFile() != null) apk.getParentFile().mkdirs();
        if (apk.exists()) apk.delete();

        // Main-thread handler so the download thread can update the dialog views and show toasts.
        Handler mh = new Handler(Looper.getMainLooper());

        // 下载进度弹窗
        Dialog pd = new Dialog(activity);
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The progress dialog is non-cancellable. It closes only through dismissProgress from one
        // of the posted outcomes below.
        pd.setCancelable(false);
        LinearLayout content = Ui.linear(activity, LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(Ui.dp(activity, 24), Ui.dp(activity, 22), Ui.dp(activity, 24), Ui.dp(activity, 22));
        TextView title = Ui.text(activity, "正在下载更新…", 16, Ui.TEXT, true);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams blp = Ui.lpMatch();
        blp.setMargins(0, Ui.dp(activity, 14), 0, 0);
        bar.setLayoutParams(blp);
        bar.setMax(100);
        TextView percent = Ui.text(activity, "0%", 13, Ui.SUBTEXT);
        LinearLayout.LayoutParams plp = Ui.lpMatch();
        plp.setMargins(0, Ui.dp(activity, 6), 0, 0);
        percent.setGravity(Gravity.CENTER);
        percent.setLayoutParams(plp);
        content.addView(title);
        content.addView(bar);
        content.addView(percent);
        pd.setContentView(content);
        styleDialog(pd, activity);
        pd.show();
        // Kept in a static field so the posted callbacks can dismiss it after the thread finishes.
        progressDialog = pd;

        // 后台下载
        new Thread(() -> {
            try {
                String url = (apkUrl != null && !apkUrl.isEmpty()) ? apkUrl : DEFAULT_APK_URL;
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000);
                c.setRequestMethod("GET");
                // -1 when the server sends no length. The percentage then cannot be computed and
                // the loop shows kilobytes instead.
                int total = c.getContentLength();
                byte[] buf = new byte[8192];
                int len;
                long downloaded = 0;
                try (InputStream is = c.getInputStream(); OutputStream os = new FileOutputStream(apk)) {
                    while ((len = is.read(buf)) > 0) {
                        os.write(buf, 0, len);
                        downloaded += len;
                        // Uses long arithmetic. For example, 3,000,000 of 12,000,000 bytes gives
                        // 25, and with an unknown total pct is -1 and the display shows dl/1024
                        // KB.
                        final int pct = total > 0 ? (int) (downloaded * 100 / total) : -1;
                        final long dl = downloaded;
                        // Posts one UI update per chunk read, each up to 8192 bytes.
                        mh.post(() -> {
                            if (pct >= 0) {
                                bar.setProgress(pct);
                                percent.setText(pct + "%");
                            } else {
                                percent.setText((dl / 1024) + " KB");
                            }
                        });
                    }
                } finally { c.disconnect(); }

                // 校验文件大小
                if (expectedSize > 0 && apk.length() != expectedSize) {
                    final long actual = apk.length();
                    mh.post(() -> {
                        dismissProgress();
                        Toast.makeText(activity, "下载不完整（大小不符，期望 " + expectedSize + " 实际 " + actual + "），请重试", Toast.LENGTH_LONG).show();
                    });
                    return;
                }

                // Install is started on the main thread after the progress dialog closes.
                mh.post(() -> {
                    dismissProgress();
                    startInstall(activity, apk);
                });
            } catch (Exception e) {
                // Any failure, including connection or write errors, closes the dialog and shows
                // the exception message.
                mh.post(() -> {
                    dismissProgress();
                    Toast.makeText(activity, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Holds only the most recent progress dialog. Starting another download replaces the
     * reference.
     */
    private static Dialog progressDialog;

    private static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Checks in order: the unknown-sources permission on API 26+, then the signer match, then a
     * session install, then installer intents. Each failure stops with a toast or opens a
     * fallback.
     */
    static void startInstall(Context context, File apk) {
        // Android 8+ 检查"允许安装未知应用"权限
        if (Build.VERSION.SDK_INT >= 26) {
            // Without permission, it opens the settings page (only when given an Activity, with
            // request code 9001) and returns without installing. Installing needs another
            // startInstall call after the user grants it.
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(context, "请先开启「允许安装未知应用」权限", Toast.LENGTH_LONG).show();
                try {
                    Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    i.setData(Uri.parse("package:" + context.getPackageName()));
                    if (context instanceof Activity) {
                        ((Activity) context).startActivityForResult(i, 9001);
                    }
                } catch (Exception e) {
                    // ignore
                }
                return;
            }
        }

        // 检查签名一致性（不一致则提示卸载重装）
        if (signaturesMatch(context, apk)) {
            // 签名一致，直接安装：经安装会话，系统把结果发给 InstallResultReceiver；会话建不成时交给安装器界面
            if (installBySession(context, apk)) return;
            // Reached only when the session could not be created or committed.
            Uri uri = ApkProvider.buildUri();
            Intent i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            i.setData(uri);
            // The read grant lets the installer open the content URI. NEW_TASK is needed because
            // the context may not be an Activity.
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // If nothing handles ACTION_INSTALL_PACKAGE, it falls back to ACTION_VIEW with the
                // APK MIME type.
                if (i.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(i);
                } else {
                    Intent fallback = new Intent(Intent.ACTION_VIEW);
                    fallback.setDataAndType(uri, "application/vnd.android.package-archive");
                    fallback.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(fallback);
                }
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                Toast.makeText(context, "无法启动安装器：" + msg, Toast.LENGTH_LONG).show();
            }
        } else {
            // 签名不一致，提示卸载重装
            Toast.makeText(context, "本机已装版本与更新包签名不一致，请先卸载本应用，再从下载页安装最新版。", Toast.LENGTH_LONG).show();
            try {
                // On signer mismatch, the default APK link is opened in a viewer such as the
                // browser.
                Intent dl = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdater.DEFAULT_APK_URL));
                dl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dl);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Returns true once commit has been called. The real install outcome arrives later in
     * InstallResultReceiver. Any exception is logged and returns false so the caller tries the
     * intent route.
     */
    private static boolean installBySession(Context context, File apk) {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            // The session id doubles as the PendingIntent request code, so each session gets its
            // own broadcast.
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream is = new FileInputStream(apk); OutputStream os = session.openWrite(apk.getName(), 0, apk.length())) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
                    // Flushes the written bytes to disk before the stream closes and the session
                    // commits.
                    session.fsync(os);
                }
                // 可变：系统往回执里填安装状态
                Intent result = new Intent(context, InstallResultReceiver.class);
                session.commit(PendingIntent.getBroadcast(context, id, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            return true;
        } catch (Exception e) {
            Log.e("AppUpdater", "install session error", e);
            return false;
        }
    }

    /**
     * Returns false only when both signer lists are readable and the first signers differ. Any
     * read failure, missing data or exception returns true, so the install proceeds.
     */
    private static boolean signaturesMatch(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // API 28+ reads signing certificates via signingInfo. Older levels use the signatures
            // field.
            int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;

            PackageInfo selfPI = pm.getPackageInfo(ctx.getPackageName(), flags);
            Signature[] selfSigs = (Build.VERSION.SDK_INT >= 28 && selfPI.signingInfo != null)
                    ? selfPI.signingInfo.getApkContentsSigners()
                    : selfPI.signatures;
            if (selfSigs == null || selfSigs.length == 0) return true; // 读取失败不阻断

            PackageInfo apkPI = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            if (apkPI == null) return true; // 解析失败不阻断
            if (apkPI.applicationInfo != null) {
                // Points the parsed archive info at the downloaded file's path.
                apkPI.applicationInfo.sourceDir = apk.getAbsolutePath();
                apkPI.applicationInfo.publicSourceDir = apk.getAbsolutePath();
            }
            Signature[] apkSigs = (Build.VERSION.SDK_INT >= 28 && apkPI.signingInfo != null)
                    ? apkPI.signingInfo.getApkContentsSigners()
                    : apkPI.signatures;
            if (apkSigs == null || apkSigs.length == 0) return true;
            // Compares only the first signer of each side. Additional signers are not checked.
            return Arrays.equals(selfSigs[0].toByteArray(), apkSigs[0].toByteArray());
        } catch (Exception e) {
            Log.e("AppUpdater", "signature check error", e);
            return true; // 检查异常不阻断
        }
    }

    /**
     * Returns the body only for HTTP 200, decoded as UTF-8. Every other status or any exception
     * returns null after disconnecting.
     */
    private static String httpGet(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(10000);
            c.setRequestMethod("GET");
            if (c.getResponseCode() != 200) { c.disconnect(); return null; }
            InputStream is = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            c.disconnect();
            return bos.toString("utf-8");
        } catch (Exception e) {
            if (c != null) c.disconnect();
            return null;
        }
    }
}
