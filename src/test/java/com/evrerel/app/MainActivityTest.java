/*
 * Exercises MainActivity and helpers it relies on: ImageLoader when a view is reused mid-download,
 * the home page's course list and config-gated entries, the mini player bound to PlayerManager,
 * tab restoration after recreation, and HomeFragment.fmtCount. Before each test statics are reset
 * and the backend is started and reset. start() idles the main looper after setup, so views added
 * by posted work exist before the test looks for them. Tabs are found through tab(), and taps go
 * through the shared helpers, with started activities read from the shadow.
 */
package com.evrerel.app;

import static com.evrerel.app.AppTestSupport.all;
import static com.evrerel.app.AppTestSupport.find;
import static com.evrerel.app.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrerel.stubs.BackendStub;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After public void settle() throws Exception { AppTestSupport.settle(); }
    @Before public void reset() throws Exception {
        AppTestSupport.resetStatics();
        BackendStub.start().reset();
    }

    /** The bottom tab label: the last view with the text (the pages may show the same words). */
    private static TextView tab(Activity a, String text) {
        // get(out.size() - 1) throws when nothing carries the text, so a missing tab fails the
        // test at once.
        List<View> out = all(a.getWindow().getDecorView(), text);
        return (TextView) out.get(out.size() - 1);
    }

    /**
     * A local server holds its reply on a latch, so the first load is still in flight when a
     * second load of a local drawable name is given to the same view.
     */
    @Test public void reusedImageViewKeepsItsNewestPicture() throws Exception {
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/flowphoto.png"));
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below through getAddress().
        com.sun.net.httpserver.HttpServer s = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            try { hold.await(); } catch (InterruptedException e) { throw new java.io.IOException(e); }
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        s.start();
        try {
            android.widget.ImageView v = new android.widget.ImageView(RuntimeEnvironment.getApplication());
            Robolectric.buildActivity(Activity.class).setup().get().setContentView(v);
            String old = "http://127.0.0.1:" + s.getAddress().getPort() + "/old.png";
            ImageLoader.load(v.getContext(), v, old);
            ImageLoader.load(v.getContext(), v, "snapseed");   // the view is reused before the download ends
            // Only now may the old download finish, after the view already asked for the newer
            // picture.
            hold.countDown();
            // The private cache is read by reflection; its entry for the old URL appears once that
            // download has been decoded.
            @SuppressWarnings("unchecked") android.util.LruCache<String, ?> cache = (android.util.LruCache<String, ?>) AppTestSupport.get(ImageLoader.class, "cache");
            AppTestSupport.waitFor(() -> cache.get(old) != null);
            AppTestSupport.settle();
            // The late bitmap reached the cache but must not be what the view shows, so the newer
            // load was not overwritten.
            org.junit.Assert.assertNotSame(cache.get(old), ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap());
        } finally {
            // stop(0) closes the server even when an assertion above failed.
            s.stop(0);
        }
    }

    private static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test public void homeShowsAssetCoursesAndOpensTheTappedOne() {
        MainActivity a = start();
        for (String t : new String[]{"首页", "学一招", "我的"}) assertNotNull(tab(a, t));
        // The tab's icon is the first child of the label's parent; the selected home tab shows the
        // filled home glyph.
        assertEquals(IconFont.glyph("homefill"), ((TextView) ((ViewGroup) tab(a, "首页").getParent()).getChildAt(0)).getText().toString());
        assertNotNull(find(a, "剪映短视频：拍、剪、配乐一次学会"));
        // the shop and AI entries stay hidden until the config turns them on
        assertNull(find(a, "好物推荐"));
        assertNull(find(a, "AI 助手"));

        // Clears activities started during launch, so the next one read is the tap's.
        shadowOf(a).clearNextStartedActivities();
        tap(find(a, "手机修图入门：Snapseed 从零学"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(101, i.getIntExtra("id", 0));
    }

    @Test public void configEntriesOpenShopAndTheAiCategory() {
        // The visibility flags are written locally before launch, and the backend is configured
        // with matching values.
        RuntimeEnvironment.getApplication().getSharedPreferences("evrerel", Context.MODE_PRIVATE).edit()
                .putBoolean("appShopVisible", true).putBoolean("appAiVisible", true).commit();
        BackendStub.get().setConfig("buy", true, true);
        MainActivity a = start();

        shadowOf(a).clearNextStartedActivities();
        tap(find(a, "好物推荐"));
        assertEquals(ShopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The AI entry switches to the learn tab with the AI category chip active, so the home
        // heading is gone.
        tap(find(a, "AI 助手"));
        assertNull(find(a, "精选课程"));
        TextView learn = tab(a, "学一招");
        assertEquals(Ui.PRIMARY, learn.getCurrentTextColor());
        assertEquals(Ui.MUTED, tab(a, "首页").getCurrentTextColor());
        // the active chip is drawn in white on the gradient
        assertEquals(0xFFFFFFFF, ((TextView) find(a, "AI")).getCurrentTextColor());
        assertEquals(Ui.TEXT, ((TextView) find(a, "全部")).getCurrentTextColor());
    }

    @Test public void miniPlayerFollowsPlayerManager() {
        // a track left from the last run is restored paused and handed to the service to load
        RuntimeEnvironment.getApplication().getSharedPreferences("yx_player", Context.MODE_PRIVATE).edit()
                .putString("title", "逆光拍人像也能脸亮").putString("url", "https://data.example/audio/a1.mp3").commit();
        MainActivity a = start();
        assertNotNull(find(a, "逆光拍人像也能脸亮"));
        assertNotNull(find(a, "播放"));
        assertEquals(PlayerManager.ACTION_BOOT, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        PlayerManager pm = PlayerManager.get();
        // A play from code must show up in the mini player without any tap.
        pm.play("三步修出通透的花", "https://data.example/audio/a2.mp3", "");
        assertNotNull(find(a, "三步修出通透的花"));
        tap(find(a, "暂停"));
        assertFalse(pm.isPlaying());
        assertNotNull(find(a, "播放"));
        // Reports a paused position of 65000 ms out of 180000 ms, shown as 01:05 / 03:00.
        pm.setServiceState(false, 65000, 180000, 0);
        assertNotNull(find(a, "01:05 / 03:00"));

        // After stop the mini player hides: neither the title nor the play button remains.
        pm.stop();
        assertNull(find(a, "三步修出通透的花"));
        assertNull(find(a, "播放"));
    }

    @Test public void recreatedActivityKeepsTheOpenTab() {
        // Each pair is a tab label and a text that only that tab's page shows.
        String[][] tabs = {{"学一招", "全部"}, {"我的", "微信一键登录"}};
        for (String[] t : tabs) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            tap(tab(c.get(), t[0]));
            // recreate() rebuilds the activity as a configuration change does; the tab opened
            // before must come back selected, not home.
            MainActivity a = c.recreate().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(find(a, t[1]));
            assertNull(find(a, "精选课程"));
            assertEquals(Ui.PRIMARY, tab(a, t[0]).getCurrentTextColor());
            assertEquals(Ui.MUTED, tab(a, "首页").getCurrentTextColor());
            tap(tab(a, "首页"));
            assertNotNull(find(a, "精选课程"));
        }
    }

    /**
     * Below 10000 the number is printed as is; from 10000 it is shown in units of 万 with one
     * decimal cut off and a whole value without ".0": 12800 is 1.28, shown "1.2万", 123456 is
     * 12.34, shown "12.3万".
     */
    @Test public void fmtCountShortensTenThousandsToWan() {
        assertEquals("9999", HomeFragment.fmtCount(9999));
        assertEquals("1万", HomeFragment.fmtCount(10000));
        assertEquals("1.2万", HomeFragment.fmtCount(12800));
        assertEquals("12.3万", HomeFragment.fmtCount(123456));
    }
}
