/*
 * Robolectric tests drive the product page, the Channels video prompt and the two WeChat entry
 * activities against WeChatAppStub, which installs a WeChat package and answers the request the
 * app last sent. setUp runs before each test and initializes the repository and the SDK again. A
 * test often acts once without WeChat to see the install hint, then calls install and answer, so
 * that the returned request type and lastArgs show what the app asked for. Outcomes are read back
 * from toasts and started intents.
 */
package com.evrerel.app;

import static com.evrerel.app.AppTestSupport.find;
import static com.evrerel.app.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evrerel.app.wxapi.WXEntryActivity;
import com.evrerel.app.wxapi.WXPayEntryActivity;
import com.evrerel.stubs.WeChatAppStub;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Product pages, videos and the WeChat entry activities, with the WeChat app as a stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private Application app;

    @After public void settle() throws Exception { AppTestSupport.settle(); }
    @Before public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // what MainActivity does on start
        DataRepo.init(app);
        WeChatSDK.init(app);
    }

    /**
     * Stores the given appMode in the "evrerel" preferences before building the detail page for
     * product id 1, so the page is created in that mode.
     */
    private ShopDetailActivity product(String mode) {
        app.getSharedPreferences("evrerel", Context.MODE_PRIVATE).edit().putString("appMode", mode).apply();
        Intent it = new Intent(app, ShopDetailActivity.class).putExtra("id", 1);
        return Robolectric.buildActivity(ShopDetailActivity.class, it).setup().get();
    }

    /**
     * Only errCode and errStr are set, the two fields the pay entry's toasts are checked against.
     */
    private static PayResp payResp(int errCode, String errStr) {
        PayResp r = new PayResp();
        r.errCode = errCode;
        r.errStr = errStr;
        return r;
    }

    @Test public void productShare() {
        ShopDetailActivity a = product("consult");
        // two head images: both dots show from the start, the first one wide
        android.view.ViewGroup hero = (android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) ArticlesTest.find(a.getWindow().getDecorView(), android.widget.ScrollView.class, null)).getChildAt(0)).getChildAt(0);
        // The hero is the first child of the ScrollView's content, and its last child is the row
        // of page dots.
        android.view.ViewGroup dots = (android.view.ViewGroup) hero.getChildAt(hero.getChildCount() - 1);
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).getWidth() > dots.getChildAt(1).getWidth() && dots.getChildAt(1).getWidth() > 0);
        assertNotNull(dots.getChildAt(1).getBackground());
        // Sharing goes through the system chooser, so the started intent is ACTION_CHOOSER and the
        // ACTION_SEND intent sits in its EXTRA_INTENT, with the product title as subject.
        tap(a, "分享");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("手机稳定器", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test public void payIsAnsweredUnpaid() {
        ShopDetailActivity a = product("buy");
        tap(a, "立即购买");
        assertEquals("请先安装微信", getTextOfLatestToast());
        WeChatAppStub.install(app);
        tap(a, "立即购买");
        assertEquals("正在唤起微信支付…", getTextOfLatestToast());
        // The stub answers every payment as cancelled, so answer reports request type 5 and the
        // pay entry shows the cancel toast; the request extras carry the prepay id the app sent.
        assertEquals(5, WeChatAppStub.answer(null));
        assertTrue(showedToast("已取消支付"));
        assertTrue(WeChatAppStub.lastArgs.contains("prepay_demo"));
    }

    @Test public void payEntryReportsEachOutcome() {
        WeChatAppStub.install(app);
        tap(product("buy"), "立即购买");
        // only here, in the tests, does WeChat answer paid
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(payResp(0, null));
        // Success shows two toasts: first one with the bought product's title, then a plain one,
        // which is why the latest toast differs from the one found with showedToast.
        assertTrue(showedToast("支付成功，已购买：手机稳定器"));
        assertEquals("支付成功", getTextOfLatestToast());
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(payResp(-1, "签名错误"));
        assertTrue(showedToast("支付失败：签名错误"));
        assertEquals("支付失败", getTextOfLatestToast());
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(payResp(-1, null));
        // With errStr null the failure toast falls back to a hint about the merchant
        // configuration.
        assertTrue(showedToast("支付失败：请检查商户配置"));
        // a response that is no payment is not handed on
        int shown = ShadowToast.shownToastCount();
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(new SendAuth.Resp());
        // Exactly one toast appears for this login response, where a payment response shows two.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    @Test public void channelsVideoOpensInWeChat() {
        Intent it = new Intent(app, VideoPromptActivity.class).putExtra("type", "replay")
                .putExtra("feedId", "feed-9").putExtra("finderUserName", "乐知学堂").putExtra("title", "拍月亮 入门");
        VideoPromptActivity a = Robolectric.buildActivity(VideoPromptActivity.class, it).setup().get();
        // Without WeChat the prompt page still opens, showing the install hint as a toast and the
        // explanation text on the page.
        assertEquals("请先安装微信", getTextOfLatestToast());
        assertNotNull(find(a, "视频号内容需在微信中播放"));
        WeChatAppStub.install(app);
        tap(a, "▶  在微信中播放");
        // Type 36 opens the Channels feed, and the request's arguments carry the feed id.
        assertEquals(36, WeChatAppStub.answer(null));
        assertTrue(WeChatAppStub.lastArgs.contains("feed-9"));
        // with WeChat the mini program plays it and the page closes
        VideoPromptActivity b = Robolectric.buildActivity(VideoPromptActivity.class, it).setup().get();
        assertTrue(b.isFinishing());
        // Type 19 is a mini-program launch; its path carries feedId, finderUserName and title,
        // form-URL-encoded as UTF-8, so the space in the title becomes '+'.
        assertEquals(19, WeChatAppStub.answer(null));
        assertTrue(WeChatAppStub.lastArgs, WeChatAppStub.lastArgs.contains(
                "pages/channel-video/index?feedId=feed-9&finderUserName=%E4%B9%90%E7%9F%A5%E5%AD%A6%E5%A0%82&title=%E6%8B%8D%E6%9C%88%E4%BA%AE+%E5%85%A5%E9%97%A8"));
    }

    @Test public void entryActivityReportsEachResponse() {
        // WXEntryActivity finishes as soon as it is created, and onResp(null) must return without
        // throwing.
        WXEntryActivity e = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        assertTrue(e.isFinishing());
        e.onResp(null);
        String[] got = new String[1];
        WeChatSDK.loginCallback = (code, data) -> got[0] = code + ":" + data;
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "c1";
        e.onResp(auth);
        // The callback gets errCode and code, giving "0:c1" on success; once errCode is -4 the
        // code is passed as null, although auth.code still holds "c1".
        assertEquals("0:c1", got[0]);
        assertEquals("微信授权成功", getTextOfLatestToast());
        auth.errCode = -4;
        e.onResp(auth);
        assertEquals("-4:null", got[0]);
        assertEquals("微信授权取消或失败", getTextOfLatestToast());
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        e.onResp(share);
        assertEquals("分享成功", getTextOfLatestToast());
        share.errCode = -2;
        // Share and subscribe responses only show toasts, and errCode -2 reads as cancelled for
        // both.
        e.onResp(share);
        assertEquals("分享已取消", getTextOfLatestToast());
        SubscribeMessage.Resp sub = new SubscribeMessage.Resp();
        sub.errCode = -2;
        e.onResp(sub);
        assertEquals("已取消", getTextOfLatestToast());
    }
}
