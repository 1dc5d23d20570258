/*
 * Runs the app's backend jobs against BackendStub, which is started and reset before each test.
 * DataRepo fetches remote feeds and merges them over the bundled assets. AppConfig stores the
 * backend's mode and visibility flags in the "evrerel" preferences. A WeChatSDK login feeds
 * CoursesActivity's "my" list. These jobs run asynchronously, so the tests wait with
 * AppTestSupport.waitFor on a callback flag or a stored preference. http() calls the account
 * endpoints directly, without going through app code.
 */
package com.evrerel.app;

import static com.evrerel.app.AppTestSupport.texts;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.evrerel.stubs.BackendStub;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's backend jobs against the backend stand-in (stubs/backend). */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    /**
     * Host prefix that http() puts before each request path.
     */
    private static final String SERVICE = "https://service.lessons.example";
    private final Context app = RuntimeEnvironment.getApplication();

    @After public void settle() throws Exception { AppTestSupport.settle(); }
    @Before public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        BackendStub.start();
        BackendStub.get().reset();
    }

    @Test public void remoteFeedsReplaceTheAssetsByTheRepoRules() throws Exception {
        boolean[] notified = {false};
        // The listener is added before init, so the notification from the asynchronous fetch
        // cannot be missed.
        DataRepo.addListener(() -> notified[0] = true);
        DataRepo.init(app);
        AppTestSupport.waitFor(() -> notified[0]);
        assertEquals("直播回放剪辑课", DataRepo.course(104).optString("shopTitle"));
        assertEquals("新课上线：直播回放剪辑课", DataRepo.banners().optJSONObject(0).optString("title"));

        // a replay without feedId is dropped
        JSONArray replays = DataRepo.replays();
        // Of the three replays, one without feedId is dropped, and replay-3 is listed before
        // replay-1.
        assertEquals(2, replays.length());
        assertEquals("export/replay-3", replays.optJSONObject(0).optString("feedId"));
        assertEquals("export/replay-1", replays.optJSONObject(1).optString("feedId"));
        // live plans are laid out day by day from today, keeping their hour
        JSONArray plans = DataRepo.livePlans();
        // Plan dates start today and move forward one day per plan, while each plan keeps its own
        // time.
        Calendar day = Calendar.getInstance();
        for (int i = 0; i < 2; i++) {
            String date = String.format(Locale.CHINA, "%d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
            assertEquals(date + (i == 0 ? " 19:30:00" : " 09:45:00"), plans.optJSONObject(i).optString("createtime"));
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        // The time range is the start plus 90 minutes: 09:45 gives 11:15.
        assertEquals("09:45–11:15", plans.optJSONObject(1).optString("time"));
        // fmtTimeRange is private and static, so it is called by reflection with a null target.
        // 22:45 plus 90 minutes wraps past midnight to 00:15.
        java.lang.reflect.Method range = DataRepo.class.getDeclaredMethod("fmtTimeRange", String.class);
        range.setAccessible(true);
        assertEquals("22:45–00:15", range.invoke(null, "22:45"));
        // an article the feed sends without audio keeps the audio it had
        JSONObject a1 = DataRepo.article("a1");
        assertEquals("逆光拍人像，脸也能亮起来", a1.optString("title"));
        assertEquals("https://data.example/audio/a1.mp3", a1.optString("audio"));
        assertEquals("https://data.example/audio/a5.mp3", DataRepo.article("a5").optString("audio"));
        // the stand-in serves no products.json: the assets' products stay
        assertEquals(2, DataRepo.products().length());
        assertEquals("手机稳定器", DataRepo.product(1).optString("name"));
    }

    @Test public void configModeComesFromTheBackend() throws Exception {
        SharedPreferences p = app.getSharedPreferences("evrerel", Context.MODE_PRIVATE);
        AppConfig.refresh(app);
        // refresh is asynchronous, so the test waits until the mode has been written to the
        // preferences.
        AppTestSupport.waitFor(() -> p.contains("appMode"));
        assertTrue(AppConfig.isConsultMode(app));
        assertFalse(AppConfig.isShopVisible(app));

        // Changes the backend config; the asserts below expect buy mode with the shop and AI
        // shown.
        BackendStub.get().setConfig("buy", true, true);
        AppConfig.refresh(app);
        AppTestSupport.waitFor(() -> "buy".equals(p.getString("appMode", "")));
        assertTrue(p.getBoolean("appShopVisible", false));
        // Clearing the loaded flag makes currentMode read the preferences again instead of a
        // cached value.
        AppTestSupport.set(AppConfig.class, "loaded", false); // a later start reads the prefs
        assertEquals(AppConfig.MODE_BUY, AppConfig.currentMode(app));
        assertTrue(AppConfig.isShopVisible(app));
        assertTrue(AppConfig.isAiVisible(app));
    }

    @Test public void myCoursesShowWhatTheSignedInUserBought() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] done = {false};
        // Completes the backend login and runs the callback once it is done; the courses screen
        // built below then lists that user's purchases.
        WeChatSDK.doBackendLogin(a, "code-alice", () -> done[0] = true);
        AppTestSupport.waitFor(() -> done[0]);
        Activity my = Robolectric.buildActivity(CoursesActivity.class,
                new Intent(app, CoursesActivity.class).putExtra("mode", "my")).setup().get();
        // The decor view covers the whole window, so texts sees everything the activity shows.
        View root = my.getWindow().getDecorView();
        AppTestSupport.waitFor(() -> texts(root).contains("手机修图入门：Snapseed 从零学"));
        assertTrue(texts(root).contains("3节课"));
        assertFalse(texts(root).contains("剪映短视频：拍、剪、配乐一次学会"));
        // an expired token: the backend's error is a failure, not an empty course list
        app.getSharedPreferences("evrerel", Context.MODE_PRIVATE).edit().putString("token", "expired").apply();
        View again = Robolectric.buildActivity(CoursesActivity.class,
                new Intent(app, CoursesActivity.class).putExtra("mode", "my")).setup().get().getWindow().getDecorView();
        AppTestSupport.waitFor(() -> texts(again).contains("加载失败"));
        assertFalse(texts(again).contains("还没有开通任何课程"));
    }

    @Test public void deletedAccountIsNoLongerSignedIn() throws Exception {
        String token = new JSONObject(http("POST", "/api/wechat/login", null, "{\"code\":\"code-alice\"}")[1])
                .getJSONObject("data").getString("token");
        assertTrue(http("GET", "/api/my/info", token, null)[1].contains("王阿姨"));
        // After a successful delete, the same token gets 401, both as the HTTP status and as
        // errCode in the body.
        assertEquals("200", http("POST", "/api/account/delete", token, "{\"phone\":\"13800000001\"}")[0]);
        String[] info = http("GET", "/api/my/info", token, null);
        assertEquals("401", info[0]);
        assertEquals(401, new JSONObject(info[1]).optInt("errCode"));
    }

    /** Status and body of a request to the service host. */
    private static String[] http(String method, String path, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVICE + path).openConnection();
        c.setRequestMethod(method);
        // The token is sent as a Bearer Authorization header only when one is given.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            // Only a request with a body turns on output and writes the body as UTF-8.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // For status 400 and above, HttpURLConnection gives the body through getErrorStream,
        // because getInputStream throws there; this is how the 401 body stays readable.
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
            return new String[]{String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }
}
