/*
 * Tests AppUpdater's self-update path against the backend's version.json and apk: the update
 * dialog, download into a package installer session, the fallback to the installer screen through
 * ApkProvider, the unknown-apps permission round trip, skipping and forced updates, and how
 * network, size and installer failures are reported through InstallResultReceiver.
 * RecordingSession replaces Robolectric's installer session, so a test can read the written bytes
 * and play the system by sending a status Intent to the committed receiver. Its static fields
 * outlive each test and are therefore cleared in setUp.
 */
package com.evrerel.app;

import static com.evrerel.app.AppTestSupport.tap;
import static com.evrerel.app.AppTestSupport.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.evrerel.stubs.BackendStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

/** Self-update against the backend stand-in's version.json and apk, and the installer's results. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.RecordingSession.class)
public class UpdateTest {
    /**
     * The apk the backend serves; each download is compared byte for byte with it.
     */
    private static final File APK = new File("stubs/backend/files/app.apk");
    /**
     * A plain activity used as the caller of update checks; setUp lets its package manager allow
     * installs.
     */
    private Activity act;

    @After public void settle() throws Exception { AppTestSupport.settle(); }
    @Before public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        BackendStub.start();
        BackendStub.get().reset();
        Robolectric.setupContentProvider(ApkProvider.class); // Android creates it when the process starts
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // With installs allowed the updater can go straight to a session; the permission test
        // turns this off on its own activity.
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        RecordingSession.written = null;
        RecordingSession.committed = null;
        RecordingSession.failWrite = false;
    }

    /**
     * Runs a real check, automatic or by hand, waits for the dialog and requires it to offer
     * version 1.1.0 from version.json.
     */
    private Dialog updateDialog(boolean manual) throws Exception {
        AppUpdater.checkUpdate(act, manual);
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(texts(d.getWindow().getDecorView()).contains("发现新版本 v1.1.0"));
        return d;
    }

    /** AppUpdater's own dialog for a version.json the stand-in does not serve. */
    private Dialog dialogFor(boolean force, String apkUrl, String storeUrl) throws Exception {
        // The private method is called by reflection with version code 3 and name 2.0.0, so the
        // forced flag and both URLs can be chosen without a matching version.json.
        Method show = AppUpdater.class.getDeclaredMethod("showUpdateDialog", Activity.class, int.class, String.class,
                boolean.class, String.class, String.class, String.class);
        show.setAccessible(true);
        show.invoke(null, act, 3, "2.0.0", force, apkUrl, "", storeUrl);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * String.valueOf turns a missing toast into "null", so startsWith and contains work before any
     * toast exists.
     */
    private static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /** Robolectric's installer session, keeping what the app writes and the status receiver of its commit; the test answers for the system. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Bytes of the latest openWrite; each call makes a new stream, so only the last write is
         * kept.
         */
        static ByteArrayOutputStream written;
        /**
         * Status receiver of the last commit, null until the app commits; tests wait on it.
         */
        static IntentSender committed;
        /**
         * Makes openWrite throw, which sends the updater to its installer-screen fallback.
         */
        static boolean failWrite;

        @Implementation protected OutputStream openWrite(String name, long offset, long length) throws IOException {
            if (failWrite) throw new IOException("no space");
            return written = new ByteArrayOutputStream();
        }

        @Implementation protected void commit(IntentSender statusReceiver) { committed = statusReceiver; }
    }

    /** The system's answer to a committed session. */
    private static void answer(Intent status) throws Exception {
        // Sends the status Intent to the receiver's IntentSender as the system does after a
        // commit; idling delivers it.
        RecordingSession.committed.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void updateIsDownloadedIntoAnInstallSessionAndTheResultReported() throws Exception {
        // Tapping update shows a progress dialog; after the commit that dialog is closed and
        // nothing is launched yet, since installing waits for a status.
        tap(updateDialog(true).getWindow().getDecorView(), "立即更新");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("正在下载更新…"));
        AppTestSupport.waitFor(() -> RecordingSession.committed != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(Files.readAllBytes(APK.toPath()), RecordingSession.written.toByteArray());
        assertNull(shadowOf(act).getNextStartedActivity());

        Application app = RuntimeEnvironment.getApplication();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action carries the system's confirm Intent, which must be started as it is.
        answer(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        // An aborted install toasts the reason and opens the default apk URL, so the user can
        // download it by hand.
        answer(status(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("更新安装失败：您已取消安装", toast());
        assertEquals(Uri.parse(AppUpdater.DEFAULT_APK_URL), shadowOf(app).getNextStartedActivity().getData());
        answer(status(PackageInstaller.STATUS_SUCCESS));
        assertEquals("更新完成，正在启动新版本…", toast());

        // once the new version runs, the manual check finds it current
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).setLongVersionCode(2);
        AppUpdater.checkUpdate(act, true);
        AppTestSupport.waitFor(() -> "已是最新版本".equals(toast()));
    }

    @Test public void withoutASessionTheApkIsHandedToTheInstallerScreen() throws Exception {
        // With session writes failing the updater commits nothing and starts the installer screen
        // on a content URI with a read grant instead.
        RecordingSession.failWrite = true;
        tap(updateDialog(false).getWindow().getDecorView(), "立即更新");
        AppTestSupport.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent install = shadowOf(act).getNextStartedActivity();
        Uri uri = install.getData();
        // The URI uses the provider's authority and the fixed name update.apk; its type is the apk
        // MIME type and its content the full download.
        assertEquals(Uri.parse("content://com.evrerel.app.apk/update.apk"), uri);
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", act.getContentResolver().getType(uri));
        try (InputStream in = act.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(APK.toPath()), in.readAllBytes());
        }
        assertNull(RecordingSession.committed);
    }

    @Test public void allowingUnknownAppsResumesTheDownloadedInstall() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        // Installs are refused before setup, so the dialog shown from the launch check leads to
        // the permission path.
        shadowOf(c.get().getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity main = c.setup().get();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即更新");
        AppTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals("请先开启「允许安装未知应用」权限", toast());
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());

        // Both returns carry RESULT_CANCELED: the first, still without permission, commits
        // nothing; the second, after installs are allowed, commits the downloaded apk.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull("still not allowed", RecordingSession.committed);
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(RecordingSession.committed);
        assertArrayEquals(Files.readAllBytes(APK.toPath()), RecordingSession.written.toByteArray());
    }

    @Test public void laterSkipsTheVersionAndForcedUpdateCannotBeSkipped() throws Exception {
        Dialog d = updateDialog(false);
        tap(d.getWindow().getDecorView(), "稍后再说");
        assertFalse(d.isShowing());
        // Later stores the offered version code 2 as skipped in a separate preference file.
        assertEquals(2, act.getSharedPreferences("evrerel_update", 0).getInt("skip_version", -1));
        AppUpdater.checkUpdate(act, false);
        // An automatic check of a skipped version shows nothing: after a fixed wait the latest
        // dialog is still the dismissed one.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("the skipped version is offered again", d, ShadowDialog.getLatestDialog());
        AppUpdater.checkUpdate(act, true); // a check by hand still offers it
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != d);

        // A forced update shows a notice, has no later button, cannot be cancelled and offers the
        // store URL, opened with ACTION_VIEW.
        Dialog f = dialogFor(true, AppUpdater.DEFAULT_APK_URL, "market://details?id=com.evrerel.app");
        assertTrue(texts(f.getWindow().getDecorView()).contains("本次为强制更新，需更新后才能继续使用"));
        assertFalse(texts(f.getWindow().getDecorView()).contains("稍后再说"));
        assertFalse(shadowOf(f).isCancelable());
        tap(f.getWindow().getDecorView(), "前往应用商店");
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.evrerel.app"), store.getData());
    }

    @Test public void manualCheckWithoutNetworkIsReported() throws Exception {
        // With the backend stopped the manual check toasts a message starting with the failure
        // text.
        BackendStub.stop();
        AppUpdater.checkUpdate(act, true);
        AppTestSupport.waitFor(() -> toast().startsWith("检查更新失败"));
    }

    @Test public void brokenDownloadIsReportedAndNotInstalled() throws Exception {
        Dialog d = updateDialog(false);
        // Raising the expected size by one byte makes the full download one byte short, and the
        // toast quotes both sizes.
        AppTestSupport.set(AppUpdater.class, "expectedSize", APK.length() + 1);
        tap(d.getWindow().getDecorView(), "立即更新");
        AppTestSupport.waitFor(() -> toast().contains("大小不符"));
        assertEquals("下载不完整（大小不符，期望 " + (APK.length() + 1) + " 实际 " + APK.length() + "），请重试", toast());

        // A missing apk URL fails the download: the progress dialog closes and no installer is
        // started.
        tap(dialogFor(false, "https://downloads.example/d/missing.apk", "").getWindow().getDecorView(), "立即更新");
        AppTestSupport.waitFor(() -> toast().startsWith("下载失败："));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test public void installerResultsAreReportedWithTheBrowserFallback() {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with status Intents, with no session or download behind
        // them.
        InstallResultReceiver r = new InstallResultReceiver();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        r.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Pending action without a confirm Intent falls back to telling the user to allow
        // unknown-app installs.
        r.onReceive(app, status(PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals("请到「设置 → 允许安装未知应用」开启权限后重试", toast());
        r.onReceive(app, status(PackageInstaller.STATUS_SUCCESS));
        assertEquals("更新完成，正在启动新版本…", toast());
        // Success opens nothing, while each failure in the table opens the browser.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Each failure status maps to its own reason; the generic failure shows its code 1 with
        // advice, and the unknown code 99 shows the installer's status message as given.
        Object[][] failures = {
                {PackageInstaller.STATUS_FAILURE_ABORTED, "您已取消安装"},
                {PackageInstaller.STATUS_FAILURE_BLOCKED, "安装被阻止，请到「设置 → 允许安装未知应用」开启本应用的安装权限"},
                {PackageInstaller.STATUS_FAILURE_CONFLICT, "与已安装应用冲突，请先卸载旧版本再试"},
                {PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "安装包与当前设备不兼容"},
                {PackageInstaller.STATUS_FAILURE_INVALID, "安装包无效（下载可能不完整，请重试）"},
                {PackageInstaller.STATUS_FAILURE_STORAGE, "设备存储空间不足"},
                {PackageInstaller.STATUS_FAILURE, "未知错误（状态码 1）\n若多次失败，请先卸载本应用，再从下载页安装最新版。"},
                {99, "INSTALL_FAILED_TEST_ONLY"},
        };
        for (Object[] f : failures) {
            // Only the unknown code gets a status message, so known codes are shown from the
            // receiver's own texts.
            r.onReceive(app, status((Integer) f[0]).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, (Integer) f[0] == 99 ? f[1].toString() : null));
            assertEquals("更新安装失败：" + f[1], toast());
            Intent browser = shadowOf(app).getNextStartedActivity();
            assertEquals(Uri.parse(AppUpdater.DEFAULT_APK_URL), browser.getData());
        }
    }

    /**
     * Builds an Intent that carries only EXTRA_STATUS; callers add extras when a case needs them.
     */
    private static Intent status(int status) { return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status); }
}
