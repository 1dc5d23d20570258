/*
 * Covers the 我的 page of MainActivity: WeChat login through WeChatAppStub, logout, account
 * deletion, profile and course-count refresh, the rows reaching WeChat and the updater, the
 * achievement card and the user agreement. Setup resets statics, clears WeChatSDK's api field so
 * MainActivity creates it, and resets the backend. login() runs the whole flow (install the WeChat
 * app stub, tap login, answer with a code, wait for the logged-in page), while fakeLogin() only
 * writes preferences. Several tests set the stored token to "expired" so the backend refuses, then
 * check that stored state survives.
 */
package com.evrerel.app;

import static com.evrerel.app.AppTestSupport.find;
import static com.evrerel.app.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrerel.stubs.BackendStub;
import com.evrerel.stubs.WeChatAppStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The 我的 page in MainActivity, joined to WeChat (stand-in) and the backend (stand-in). */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    /**
     * The Robolectric application, used for preferences, the clipboard, started activities and the
     * WeChat app stub.
     */
    private Application app;
    /**
     * The app's main preference file; tests read login state, token, phone and course count from
     * it and write values into it to set up cases.
     */
    private SharedPreferences sp;

    @After public void settle() throws Exception { AppTestSupport.settle(); }
    @Before public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        AppTestSupport.set(WeChatSDK.class, "api", null);  // MainActivity's start creates it
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("evrerel", Context.MODE_PRIVATE);
        BackendStub.start().reset();
    }

    /**
     * Takes the next activity started anywhere in the application, checks its class and builds it
     * from that Intent, so the opened screen gets the caller's extras.
     */
    static <T extends Activity> T next(Class<T> c) {
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(c.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(c, it).setup().get();
    }

    /**
     * Clicks a button of the newest dialog and idles the looper, so the click's handlers,
     * including any follow-up dialog, have run.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity mine() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(a, "我的");
        return a;
    }

    /** Logs in as the user WeChat gives the code for, as the user does. */
    private MainActivity login(String code) throws Exception {
        WeChatAppStub.install(app);
        MainActivity a = mine();
        tap(a, "微信一键登录");
        assertEquals(1, WeChatAppStub.answer(code));
        // Login finishes asynchronously, so the test waits for the logout button instead of
        // checking at once.
        AppTestSupport.waitFor(() -> find(a, "退出登录") != null);
        return a;
    }

    private void fakeLogin() {
        // Writes the logged-in state directly, without WeChat or the backend, for tests that only
        // need the logged-in page.
        sp.edit().putBoolean("logged", true).putString("nickName", "李叔叔").putString("userId", "20002").apply();
    }

    @Test public void weChatLoginShowsProfile() throws Exception {
        // The backend answers this code with a user whose nickname, phone and id 10001 are then
        // shown and stored, along with a non-empty token.
        MainActivity a = login("code-alice");
        assertNotNull(find(a, "王阿姨"));
        assertNotNull(find(a, "坚持学习(天)"));
        assertNull(find(a, "登录后解锁全部功能"));
        assertTrue(sp.getBoolean("logged", false));
        assertFalse(sp.getString("token", "").isEmpty());
        assertEquals("13800000001", sp.getString("phone", ""));
        // Tapping the id copies the digits alone, without the "ID " prefix, to the clipboard.
        tap(a, "ID 10001");
        assertEquals("用户ID已复制", ShadowToast.getTextOfLatestToast());
        assertEquals("10001", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void loginWithoutWeChatOrCancelledStaysLoggedOut() throws Exception {
        MainActivity a = mine();
        tap(a, "微信一键登录");
        // Without the WeChat app the tap only toasts; the login card stays.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        WeChatAppStub.install(app);
        tap(a, "微信一键登录");
        // the user declines in WeChat: WeChat answers the login with a refusal
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp r = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        r.errCode = com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_AUTH_DENIED;
        // The refusal is fed to the callback activity directly, as WeChat delivers it, and idling
        // lets the toast and page update run.
        Robolectric.buildActivity(com.evrerel.app.wxapi.WXEntryActivity.class).create().get().onResp(r);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("微信登录已取消"));
        assertFalse(sp.getBoolean("logged", false));
        assertNotNull(find(a, "登录后解锁全部功能"));
    }

    @Test public void reopeningRefreshesProfileAndCourseCount() throws Exception {
        login("code-alice");
        sp.edit().putString("nickName", "旧名字").apply();
        // Reopening with a stale nickname must replace it from the backend and also fetch the
        // course count of 1.
        MainActivity a = mine();
        // the count is stored before the page is rebuilt with it: wait for the page itself
        AppTestSupport.waitFor(() -> find(a, "王阿姨") != null
                && "1".equals(((TextView) ((ViewGroup) find(a, "我的课程").getParent()).getChildAt(0)).getText().toString()));
        assertEquals(1, sp.getInt("myCourseCount", 0));
        // with an expired token the backend answers errors: the count stays
        sp.edit().putString("token", "expired").apply();
        // Opening the page again sends requests that fail; settle() lets them finish before the
        // stored count is checked.
        mine();
        AppTestSupport.settle();
        assertEquals(1, sp.getInt("myCourseCount", 0));
    }

    @Test public void logoutWhileTheProfileLoadsStaysLoggedOut() throws Exception {
        login("code-alice");
        sp.edit().putString("nickName", "旧名字").apply();
        MainActivity a;
        synchronized (BackendStub.get()) { // the backend holds its answers until the user has logged out
            a = mine();
            tap(a, "退出登录");
        }
        AppTestSupport.settle();
        assertNotNull(find(a, "登录后解锁全部功能"));
        // The profile reply that arrives after logout must not restore the nickname logout
        // cleared.
        assertNull(sp.getString("nickName", null));
    }

    @Test public void logoutShowsLoginCard() {
        fakeLogin();
        MainActivity a = mine();
        assertNotNull(find(a, "李叔叔"));
        tap(a, "退出登录");
        assertNotNull(find(a, "登录后解锁全部功能"));
        assertFalse(sp.getBoolean("logged", false));
    }

    @Test public void deleteAccountNeedsTwoConfirmations() throws Exception {
        MainActivity a = login("code-alice");
        tap(a, "注销账号");
        // Cancelling the first dialog leaves the user logged in.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(sp.getBoolean("logged", false));
        // the backend refuses an expired token: the account and the login stay
        String token = sp.getString("token", "");
        sp.edit().putString("token", "expired").apply();
        tap(a, "注销账号");
        // The first press confirms, the second confirms the follow-up dialog, and only then is the
        // delete request sent.
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.settle();
        // A refused delete toasts the failure and keeps both the login flag and the logged-in
        // page.
        assertEquals("注销失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(sp.getBoolean("logged", false));
        assertNotNull(find(a, "退出登录"));
        // With the real token back the same two confirmations succeed.
        sp.edit().putString("token", token).apply();
        tap(a, "注销账号");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("再次确认", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> find(a, "登录后解锁全部功能") != null);
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast());
        assertFalse(sp.getBoolean("logged", false));
        // the backend forgot the user: the same WeChat account now signs up anew
        login("code-alice");
        // A new sign-up has no phone stored, unlike the first login's 13800000001.
        assertEquals("", sp.getString("phone", ""));
    }

    @Test public void rowsReachWeChatAndUpdater() {
        fakeLogin();
        MainActivity a = mine();
        tap(a, "咨询老师");
        // Without the WeChat app the consult row only toasts.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        WeChatAppStub.install(app);
        tap(a, "咨询老师");
        assertEquals(37, WeChatAppStub.answer(null));
        // The stub records the arguments of its last call: the consult row passes the KF_CORP_ID
        // key, the reminder row the TEMPLATE_ID key.
        assertTrue(WeChatAppStub.lastArgs.contains("KF_CORP_ID"));
        tap(a, "开课提醒");
        assertEquals(18, WeChatAppStub.answer(null));
        assertTrue(WeChatAppStub.lastArgs.contains("TEMPLATE_ID"));
        tap(a, "检查更新");
        // The update row only starts a check and reports that it is checking.
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
    }

    @Test public void achievementCardSharesProgress() {
        fakeLogin();
        // Two visited entries make the card report 2 techniques learned, and one of them is listed
        // by title.
        VisitedStore.add(app, "a1", "手机修图入门", "photo");
        VisitedStore.add(app, "a2", "剪映加字幕", "video");
        MainActivity a = mine();
        tap(a, "生成「坚持学习」卡片");
        AchievementActivity card = next(AchievementActivity.class);
        assertNotNull(find(card, "李叔叔"));
        assertNotNull(find(card, "已坚持学习 1 天"));
        assertNotNull(find(card, "累计学会 2 个技巧"));
        assertNotNull(find(card, "· 剪映加字幕"));
        tap(card, "分享");
        // Sharing goes through a chooser, so the shared text is read from the Intent it wraps in
        // EXTRA_INTENT.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("李叔叔 在乐知学堂已坚持学习 1 天"));
    }

    @Test public void userAgreementOpensItsPage() {
        MainActivity a = mine();
        tap(a, "用户协议");
        UserAgreementActivity p = next(UserAgreementActivity.class);
        assertNotNull(find(p, "用户协议"));
        // The WebView is the second child of the page's root view and loads the bundled agreement
        // asset.
        ViewGroup root = (ViewGroup) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/user_agreement.html", shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
    }
}
