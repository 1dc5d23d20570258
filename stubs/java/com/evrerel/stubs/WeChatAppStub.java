package com.evrerel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.evrerel.app.wxapi.WXEntryActivity;
import com.evrerel.app.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXChannelOpenFeed;
import com.tencent.mm.opensdk.modelbiz.WXChannelOpenLive;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the WeChat app (package com.tencent.mm), the sign-in and billing host that cannot
 * run under Robolectric. It only does the host's part for the real OpenSDK:
 * {@link #install} puts a com.tencent.mm package into Robolectric's package manager (with the
 * meta-data the SDK reads, a launcher activity and the request provider the SDK queries), and
 * {@link #answer} takes the next request the app sent and hands WeChat's response to the app's
 * wxapi.WXEntryActivity / WXPayEntryActivity. A payment is always answered unpaid (cancelled).
 */
public final class WeChatAppStub {
    public static final String PKG = "com.tencent.mm";
    private static final String PROVIDER = "com.tencent.mm.sdk.comm.provider";
    private static final Deque<String[]> queried = new ArrayDeque<>();
    /** What the last answered request carried (its extras or provider arguments). */
    public static String lastArgs;

    private WeChatAppStub() {}

    /** Marks WeChat installed on this (Robolectric) device. */
    public static void install(Context ctx) {
        queried.clear();
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.metaData = new Bundle();
        pi.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        pi.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        ComponentName launcher = new ComponentName(PKG, "com.tencent.mm.ui.LauncherUI");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        f.addCategory(Intent.CATEGORY_INFO);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(launcher, f);
        Robolectric.buildContentProvider(RequestProvider.class).create(PROVIDER);
    }

    /**
     * Answers the next request the app sent to WeChat and returns its type (ConstantsAPI):
     * a login with {@code authCode}, a payment cancelled by the user, anything else done.
     */
    public static int answer(String authCode) {
        int type = nextRequest();
        BaseResp resp;
        switch (type) {
            case 1: { SendAuth.Resp r = new SendAuth.Resp(); r.code = authCode; resp = r; break; }
            case 5: resp = new PayResp(); resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL; break;
            case 18: resp = new SubscribeMessage.Resp(); break;
            case 19: resp = new WXLaunchMiniProgram.Resp(); break;
            case 35: resp = new WXChannelOpenLive.Resp(); break;
            case 36: resp = new WXChannelOpenFeed.Resp(); break;
            case 37: resp = new WXOpenCustomerServiceChat.Resp(); break;
            default: throw new IllegalStateException("request type " + type + " unknown to the stand-in");
        }
        Class<? extends Activity> entry = type == 5 ? WXPayEntryActivity.class : WXEntryActivity.class;
        ((com.tencent.mm.opensdk.openapi.IWXAPIEventHandler) Robolectric.buildActivity(entry).create().get()).onResp(resp);
        return type;
    }

    /** Type of the next request: intents started at WeChat first, then queries to its provider. */
    private static int nextRequest() {
        Intent it;
        while ((it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (it.getComponent() == null || !PKG.equals(it.getComponent().getPackageName())) continue;
            Bundle b = it.getExtras();
            if (b == null || !b.containsKey("_wxapi_command_type")) continue;  // plain launch of WeChat
            lastArgs = b.toString();
            return b.getInt("_wxapi_command_type");
        }
        String[] q;
        while ((q = queried.pollFirst()) != null) {
            lastArgs = Arrays.toString(q);
            switch (q[0]) {
                case "openCustomerServiceChat": return 37;
                case "launchWXMiniprogram": return 19;
                case "openTypeWebview": return 18;  // type "1": a subscribe message
                case "finderOpenFeed": return 36;
                case "finderOpenLive": return 35;
                default: break;  // e.g. the SDK asking for a token: not a request
            }
        }
        throw new IllegalStateException("the app sent WeChat no request");
    }

    /** WeChat's provider: the SDK passes most requests as a query; it records them in order. */
    public static class RequestProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
            String[] q = new String[(args == null ? 0 : args.length) + 1];
            q[0] = uri.getLastPathSegment();
            if (args != null) System.arraycopy(args, 0, q, 1, args.length);
            queried.addLast(q);
            return null;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
