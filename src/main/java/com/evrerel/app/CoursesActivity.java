/*
 * Shows either the full course catalogue with category tabs or the signed-in user's purchased
 * courses, depending on the "mode" extra. onCreate puts a nav bar and a scrolling vertical
 * container under the root, then fills the container with buildAll or buildMy. buildAll redraws
 * itself in place whenever a tab is tapped. buildMy reads the login flag and token from shared
 * preferences, shows a loading line, fetches purchases on a background thread, and posts the cards
 * or an empty-state view back to the UI thread. The empty-state button either opens login,
 * switches to catalogue mode, or recreates the activity to retry.
 */
package com.evrerel.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoursesActivity extends BaseActivity {
    /**
     * Defaults for when the intent carries no extras. The category field also changes each time a
     * catalogue tab is tapped.
     */
    private String mode = "my";
    private String category = "all";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        root = root(Ui.statusBarHeight(this));
        // A missing extra falls back to the default. Any mode other than "all", including unknown
        // values, leads to buildMy.
        mode = getIntent().getStringExtra("mode") == null ? "my" : getIntent().getStringExtra("mode");
        category = getIntent().getStringExtra("category") == null ? "all" : getIntent().getStringExtra("category");
        root.addView(nav(mode.equals("all") ? "全部课程" : "我的课程"));
        ScrollView sv = new ScrollView(this);
        LinearLayout c = Ui.linear(this, LinearLayout.VERTICAL);
        c.setPadding(Ui.dp(this,16),Ui.dp(this,8),Ui.dp(this,16),Ui.dp(this,24));
        if (mode.equals("all")) buildAll(c); else buildMy(c);
        // Width -1 matches the parent, and height 0 with weight 1 lets the scroll view take the
        // height left below the nav bar.
        sv.addView(c); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,0,1); root.addView(sv,lp); setContentView(root);
    }
    private void buildAll(LinearLayout c) {
        // 分类Tab
        LinearLayout tabs = Ui.linear(this, LinearLayout.HORIZONTAL);
        // "all" is a sentinel shown as 全部. Every other entry is compared literally with each
        // course's "category" value.
        String[] cats = {"all","修图课","短视频","AI课程"};
        for (String cat : cats) {
            boolean active = cat.equals(category);
            TextView t = Ui.text(this, cat.equals("all")?"全部":cat, 13, active ? Color.WHITE : Ui.SUBTEXT);
            t.setGravity(Gravity.CENTER); t.setPadding(Ui.dp(this,16),Ui.dp(this,6),Ui.dp(this,16),Ui.dp(this,6));
            if (active) Ui.bg(t, Ui.gradient(this, Ui.PINK, Ui.PRIMARY_DARK, 18));
            else Ui.bg(t, Ui.rounded(this, Color.parseColor("#F5EEF8"), 18));
            LinearLayout.LayoutParams lp = Ui.lpWrap(); lp.setMargins(0,0,Ui.dp(this,8),0); t.setLayoutParams(lp);
            // Each lambda captures its own cat. A tap clears the whole container, tabs included,
            // and rebuilds it, so the highlight and the filtered list both reflect the new
            // category.
            t.setOnClickListener(v->{category=cat;c.removeAllViews();buildAll(c);}); tabs.addView(t);
        }
        c.addView(tabs);
        // 课程列表
        JSONArray all = DataRepo.courses();
        // Entries that are not JSON objects are skipped rather than failing the list.
        for (int i=0;i<all.length();i++) { JSONObject it = all.optJSONObject(i); if (it==null) continue;
            // A course without a category counts as 摄影课. That value has no tab, so such courses
            // appear only under 全部.
            if (!category.equals("all") && !DataRepo.opt(it,"category","摄影课").equals(category)) continue;
            c.addView(allCourseCard(it));
        }
    }
    private LinearLayout allCourseCard(JSONObject it) {
        LinearLayout l = Ui.linear(this, LinearLayout.HORIZONTAL);
        l.setPadding(Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10));
        Ui.bg(l, Ui.rounded(this, Color.WHITE, 16));
        LinearLayout.LayoutParams lp = Ui.lpMatch(); lp.setMargins(0,0,0,Ui.dp(this,12)); l.setLayoutParams(lp);
        ImageView cover=Ui.image(this); cover.setLayoutParams(Ui.lp(this,Ui.dp(this,110),Ui.dp(this,88))); Ui.clip(cover,12);
        // The cover key falls back to "snapseed", which is handed to ImageLoader like any other
        // cover value.
        ImageLoader.load(this, cover, DataRepo.opt(it,"cover","snapseed"));
        LinearLayout info = Ui.linear(this, LinearLayout.VERTICAL);
        info.setPadding(Ui.dp(this,12),0,0,0);
        String tag = DataRepo.opt(it,"tag","");
        if (tag.length()>0) { TextView tb=Ui.text(this,tag,10,Ui.PINK); tb.setPadding(Ui.dp(this,6),Ui.dp(this,2),Ui.dp(this,6),Ui.dp(this,2)); Ui.bg(tb,Ui.rounded(this,Color.parseColor("#FEF0F8"),6)); LinearLayout.LayoutParams tagLp=Ui.lpWrap(); tagLp.setMargins(0,0,0,Ui.dp(this,4)); tb.setLayoutParams(tagLp); info.addView(tb); }
        // The title tries shopTitle, then shopShortTitle, then an empty string.
        TextView title = Ui.text(this, DataRepo.opt(it,"shopTitle",DataRepo.opt(it,"shopShortTitle","")), 14, Ui.TEXT, true); title.setLineSpacing(0,1.3f); info.addView(title);
        TextView les = Ui.text(this, lessonCount(it)+"节课", 11, Ui.SUBTEXT); les.setPadding(0, Ui.dp(this,4),0,0); info.addView(les);
        LinearLayout bot = Ui.linear(this, LinearLayout.HORIZONTAL); bot.setGravity(Gravity.CENTER_VERTICAL); bot.setPadding(0,Ui.dp(this,4),0,0);
        bot.addView(Ui.text(this, "¥"+money(it), 16, Ui.PINK, true), Ui.lpWeight(1));
        // The learner count uses buyers, then totalSoldNum, then 0, and is formatted by
        // HomeFragment.fmtCount.
        bot.addView(Ui.text(this, HomeFragment.fmtCount(it.optInt("buyers",it.optInt("totalSoldNum",0)))+"人学", 11, Ui.MUTED));
        info.addView(bot);
        l.addView(cover); l.addView(info, Ui.lpWeight(1));
        // A course without an id opens the detail screen with id 0.
        final int id = it.optInt("id");
        l.setOnClickListener(v->startActivity(new Intent(this, CourseDetailActivity.class).putExtra("id",id)));
        return l;
    }
    private void buildMy(LinearLayout c) {
        SharedPreferences prefs = getSharedPreferences("evrerel", MODE_PRIVATE);
        boolean logged = prefs.getBoolean("logged", false);
        String token = prefs.getString("token", "");
        // Both the flag and a non-empty token are required. A stored token with logged=false still
        // shows the login prompt.
        if (!logged || token.isEmpty()) {
            // 未登录，显示空状态
            LinearLayout e = empty("📖","还没有购买任何课程","登录后即可同步已购课程","去登录");
            c.addView(e);
            return;
        }
        // 已登录 — 从后端获取已购课程
        TextView loading = Ui.text(this, "正在同步已购课程…", 13, Ui.SUBTEXT);
        loading.setPadding(0, Ui.dp(this,12), 0, 0);
        c.addView(loading);
        // The request runs off the main thread. Every view change goes through runOnUiThread,
        // because c may only be touched on the UI thread.
        new Thread(() -> {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL("https://backend.example/api/my/courses").openConnection();
                http.setConnectTimeout(8000); http.setReadTimeout(8000);
                http.setRequestMethod("GET");
                // The token is the value read from preferences when buildMy ran, not one read
                // again at request time.
                http.setRequestProperty("Authorization", "Bearer " + token);
                // For status 400 and above, the error body is read and parsed as well. A JSON
                // error body without "data" (an expired token, a server error) shows the failure view.
                InputStream in = (http.getResponseCode() >= 400) ? http.getErrorStream() : http.getInputStream();
                StringBuilder sb = new StringBuilder(); String line;
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "utf-8"))) {
                    while ((line = r.readLine()) != null) sb.append(line);
                } finally { http.disconnect(); }
                // An empty or non-JSON body throws here and ends in the failure view.
                JSONObject resp = new JSONObject(sb.toString());
                // A missing or non-array "data" throws into the failure view.
                JSONArray orders = resp.getJSONArray("data");
                runOnUiThread(() -> {
                    // 移除loading提示
                    c.removeAllViews();
                    if (orders.length() == 0) {
                        c.addView(empty("📖","还没有开通任何课程","去选一门适合您的课程","去选课"));
                        return;
                    }
                    for (int i = 0; i < orders.length(); i++) {
                        JSONObject order = orders.optJSONObject(i); if (order == null) continue;
                        c.addView(myCourseCard(order));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    c.removeAllViews();
                    c.addView(empty("📖","加载失败","请检查网络后重试","重试"));
                });
            }
        }).start();
    }

    private LinearLayout empty(String icon, String t1, String t2, String btn) {
        LinearLayout e = Ui.linear(this, LinearLayout.VERTICAL); e.setGravity(Gravity.CENTER); e.setPadding(Ui.dp(this,24),Ui.dp(this,80),Ui.dp(this,24),Ui.dp(this,24));
        TextView bag = Ui.text(this, icon, 48, Color.WHITE); bag.setGravity(Gravity.CENTER); bag.setLayoutParams(Ui.lp(this,Ui.dp(this,120),Ui.dp(this,120)));
        Ui.bg(bag, Ui.gradient3(this, Color.parseColor("#F9EEF8"), Color.parseColor("#EEE3F8"), Color.parseColor("#F0E8F8"), 60));
        TextView title = Ui.text(this, t1, 18, Ui.TEXT, true); title.setGravity(Gravity.CENTER); title.setPadding(0,Ui.dp(this,24),0,0);
        TextView sub = Ui.text(this, t2, 14, Ui.SUBTEXT); sub.setGravity(Gravity.CENTER); sub.setPadding(0, Ui.dp(this,8), 0, Ui.dp(this,32));
        TextView go = Ui.text(this, btn+" →", 18, Color.WHITE, true); go.setGravity(Gravity.CENTER); LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-1, Ui.dp(this,52)); glp.setMargins(Ui.dp(this,16),0,Ui.dp(this,16),0); go.setLayoutParams(glp);
        Ui.bg(go, Ui.gradient(this, Ui.PINK, Ui.PRIMARY_DARK, 24));
        // The action depends on the label. "去登录" contains 登录 and opens MainActivity. "去选课"
        // contains 选课, so it reopens this screen in "all" mode and finishes this one. Any other
        // label, such as "重试", calls recreate.
        go.setOnClickListener(v->{if(btn.contains("登录"))startActivity(new Intent(this,MainActivity.class));else if(btn.contains("选课")){startActivity(new Intent(this,CoursesActivity.class).putExtra("mode","all"));finish();}else recreate();});
        e.addView(bag); e.addView(title); e.addView(sub); e.addView(go); return e;
    }
    private LinearLayout myCourseCard(JSONObject it) {
        LinearLayout l=Ui.linear(this,LinearLayout.HORIZONTAL); l.setPadding(Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10),Ui.dp(this,10)); Ui.bg(l,Ui.rounded(this, Color.WHITE,16)); LinearLayout.LayoutParams lp=Ui.lpMatch(); lp.setMargins(0,0,0,Ui.dp(this,12)); l.setLayoutParams(lp);
        ImageView cover=Ui.image(this); cover.setLayoutParams(Ui.lp(this,Ui.dp(this,110),Ui.dp(this,88))); Ui.clip(cover,12);
        ImageLoader.load(this, cover, DataRepo.opt(it,"cover","snapseed"));
        LinearLayout info=Ui.linear(this,LinearLayout.VERTICAL); info.setPadding(Ui.dp(this,12),0,0,0);
        info.addView(Ui.text(this, DataRepo.opt(it,"title",DataRepo.opt(it,"shopTitle",DataRepo.opt(it,"shopShortTitle",""))), 14, Ui.TEXT, true));
        info.addView(Ui.text(this, myLessonCount(it)+"节课", 11, Ui.SUBTEXT));
        info.addView(Ui.pill(this,"进入学习",12,Color.WHITE,Ui.PRIMARY,16));
        l.addView(cover); l.addView(info,Ui.lpWeight(1));
        // courseId is preferred over id because purchase records may carry both. With neither, 0
        // is sent.
        final int cid = it.optInt("courseId", it.optInt("id", 0));
        // The name passed to StudyActivity prefers shopShortTitle over shopTitle, which is the
        // reverse of the displayed title's fallback order.
        final String cname = DataRepo.opt(it,"title",DataRepo.opt(it,"shopShortTitle",DataRepo.opt(it,"shopTitle","")));
        l.setOnClickListener(v->startActivity(new Intent(this, StudyActivity.class).putExtra("id",cid).putExtra("courseName",cname)));
        return l;
    }
    /**
     * A positive chapterCount wins. Otherwise chapters whose level is not "0" are counted, and a
     * lessonCount field still overrides that count. For example, chapterCount 0 with levels
     * "0","1","1" and no lessonCount gives 2, and no chapters at all gives 12.
     */
    private int myLessonCount(JSONObject it) { int lc=it.optInt("chapterCount",0); if(lc>0) return lc; int c=0; JSONArray ch=it.optJSONArray("chapters_detail"); if(ch!=null){for(int i=0;i<ch.length();i++){JSONObject x=ch.optJSONObject(i);if(x!=null&&!"0".equals(x.optString("level")))c++;}} return it.optInt("lessonCount", c==0?12:c); }
    /**
     * Same rule as myLessonCount without the chapterCount check. Level-"0" entries are excluded
     * from the count, and 12 is used when nothing is counted and lessonCount is absent.
     */
    private int lessonCount(JSONObject it) {
        int c=0; JSONArray ch=it.optJSONArray("chapters_detail");
        if(ch!=null) for(int i=0;i<ch.length();i++){JSONObject x=ch.optJSONObject(i);if(x!=null&&!"0".equals(x.optString("level")))c++;}
        return it.optInt("lessonCount", c==0?12:c);
    }
    /**
     * Whole prices print without a decimal, so 99.0 becomes "99", while 99.5 stays "99.5".
     */
    private String money(JSONObject it){double p=it.optDouble("price");return p==Math.floor(p)?String.valueOf((long)p):String.valueOf(p);}
}
