/*
 * Renders the "mine" tab in one of two layouts, chosen by the boolean "logged" in the private
 * "evrerel" preferences: a logged-out screen with a WeChat login card, or a logged-in screen with
 * a profile card, study stats and a function list. That preferences file holds all shared state:
 * token, logged flag, nickName, avatar, userId, phone and myCourseCount. Each time the fragment
 * resumes while logged in, a background profile fetch starts and then chains into a course-count
 * fetch. Each fetch writes preferences and then rebuilds the logged view on the UI thread. Logout
 * and account deletion clear the whole file and rebuild the logged-out view. Every in-place
 * rebuild first empties the root LinearLayout that onCreateView returned.
 */
package com.evrerel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** 我的：未登录/已登录两种视图。登录=微信一键登录。 */
public class MineFragment extends Fragment {

    /**
     * Base for the three endpoints this class calls: /api/my/info, /api/my/courses and
     * /api/account/delete. Each request uses 8-second connect and read timeouts.
     */
    private static final String API_BASE = "https://service.lessons.example";

    /**
     * The root must stay a LinearLayout, because every later rebuild finds it through getView()
     * and an instanceof LinearLayout check. If the root were some other type, those rebuilds would
     * silently do nothing.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup c, Bundle s) {
        LinearLayout root = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);
        build(root, isLogged());
        return root;
    }

    /**
     * Rebuilds on every resume, including the first, so the view from onCreateView is replaced at
     * once. This picks up preference and VisitedStore changes made while the fragment was not in
     * front.
     */
    @Override public void onResume() {
        super.onResume();
        if (getView() instanceof LinearLayout) {
            LinearLayout root = (LinearLayout) getView();
            root.removeAllViews();
            build(root, isLogged());
            // The profile fetch starts only when logged in. Its result later triggers a second
            // rebuild if anything arrives.
            if (isLogged()) refreshProfile();
        }
    }

    /** 拉取最新资料(昵称/头像)，非空才覆盖本地，有更新则重建我的页 */
    private void refreshProfile() {
        // Captured as final so the background thread can read and write the same preferences. The
        // token is also captured here, so the request uses the token that was current when the
        // fetch began.
        final SharedPreferences sp = getActivity().getSharedPreferences("evrerel", Context.MODE_PRIVATE);
        final String token = sp.getString("token", "");
        // With no token, nothing is fetched at all, not even the course count, because
        // fetchMyCourseCount is only reached from inside the thread below.
        if (token == null || token.isEmpty()) return;
        // Runs the network call off the UI thread. Any exception (network, parsing, a detached
        // fragment) is swallowed, and the stored values stay as they were.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(API_BASE + "/api/my/info").openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestMethod("GET");
                c.setRequestProperty("Authorization", "Bearer " + token);
                // A status of 400 or higher reads the error stream, so the JSON parse still sees a
                // body. Success is judged only by errCode in that body, not by the HTTP status.
                java.io.InputStream ins = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
                StringBuilder all = new StringBuilder(); String l;
                // Lines are concatenated without separators. That does not matter for JSON, and
                // the connection is disconnected even if reading fails.
                try (BufferedReader r = new BufferedReader(new InputStreamReader(ins, "utf-8"))) {
                    while ((l = r.readLine()) != null) all.append(l);
                } finally { c.disconnect(); }
                JSONObject body = new JSONObject(all.toString());
                // optInt defaults to -1, so a body without errCode counts as a failure and no
                // profile field is touched.
                if (body.optInt("errCode", -1) == 0) {
                    JSONObject d = body.optJSONObject("data");
                    // A reply that comes after logout (or a new login) no longer belongs to the
                    // stored account and is dropped.
                    if (d != null && token.equals(sp.getString("token", ""))) {
                        // optString returns "" for a missing key. A non-empty value overwrites the
                        // local copy, while an empty or absent one leaves the stored avatar or
                        // nickname unchanged.
                        String avatar = d.optString("avatar");
                        String nickName = d.optString("nickname");
                        // changed becomes true whenever a non-empty field arrives, even if it
                        // equals the stored value. So any successful reply with data causes a
                        // rebuild.
                        boolean changed = false;
                        if (!avatar.isEmpty()) { sp.edit().putString("avatar", avatar).apply(); changed = true; }
                        if (!nickName.isEmpty()) { sp.edit().putString("nickName", nickName).apply(); changed = true; }
                        // getActivity() is null once the fragment is detached. In that case the
                        // preferences are still updated, but no UI work is posted.
                        if (changed && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                // The logged flag is checked again on the UI thread because a
                                // logout may have happened between the request and this callback.
                                if (getView() instanceof LinearLayout && isLogged()) {
                                    LinearLayout root = (LinearLayout) getView();
                                    root.removeAllViews(); buildLogged(root);  // 就地重建我的页
                                }
                            });
                        }
                    }
                }
                // Reached after any parsed reply, whether errCode was 0 or not and whether the
                // token still matched. It is skipped only when an exception was thrown above.
                fetchMyCourseCount(sp);
            } catch (Exception ignored) {}
        }).start();
    }

    /** 拉取「我的课程」数量，写入 myCourseCount */
    private void fetchMyCourseCount(final SharedPreferences sp) {
        // Uses its own thread. Failures are swallowed, and the cached count stays as it was.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(API_BASE + "/api/my/courses").openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestMethod("GET");
                // The token is read from preferences at request time, not taken from
                // refreshProfile's captured copy.
                c.setRequestProperty("Authorization", "Bearer " + sp.getString("token", ""));
                java.io.InputStream ins = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
                StringBuilder all = new StringBuilder(); String l;
                try (BufferedReader r = new BufferedReader(new InputStreamReader(ins, "utf-8"))) {
                    while ((l = r.readLine()) != null) all.append(l);
                } finally { c.disconnect(); }
                // The same parse runs on an error body. If data is not an array, or is absent (an
                // expired token, a server error), the earlier count is kept.
                JSONArray arr = new JSONObject(all.toString()).optJSONArray("data");
                if (arr == null) return;
                // The count is the array length. For example, data holding three course objects
                // stores 3, which buildLogged then shows under "我的课程".
                sp.edit().putInt("myCourseCount", arr.length()).apply();
                // Rebuilds only if still attached and still logged in. Otherwise the new count
                // just waits in preferences for the next build.
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    if (getView() instanceof LinearLayout && isLogged()) {
                        LinearLayout root = (LinearLayout) getView();
                        root.removeAllViews(); buildLogged(root);  // 用最新数量重建我的页
                    }
                });
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Picks the layout from the flag given by the caller. onCreateView and onResume both pass
     * isLogged().
     */
    private void build(LinearLayout root, boolean logged) {
        if (logged) buildLogged(root); else buildUnlogged(root);
    }

    /**
     * Only the "logged" boolean is consulted, not the token. It is false by default and after the
     * preferences are cleared. The fragment must be attached, because getActivity() is
     * dereferenced.
     */
    private boolean isLogged() {
        SharedPreferences sp = getActivity().getSharedPreferences("evrerel", Context.MODE_PRIVATE);
        return sp.getBoolean("logged", false);
    }

    /**
     * Casts the host activity. The function-list actions below need a MainActivity host and are
     * evaluated when clicked.
     */
    private MainActivity main() { return (MainActivity) getActivity(); }

    // 未登录：渐变头部 + 登录卡 + 功能列表 --------------------
    private void buildUnlogged(LinearLayout root) {
        // The scroll view later gets height 0 and weight 1, so it fills the root. fillViewport
        // stretches short content to the full height.
        ScrollView sv = new ScrollView(getActivity());
        sv.setFillViewport(true);
        LinearLayout content = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, Ui.dp(getActivity(), 16));

        // 渐变头部（含状态栏）
        LinearLayout header = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        // Top padding adds the status bar height so the gradient runs behind the status bar. The
        // 54dp bottom padding leaves room for the overlapping card.
        header.setPadding(Ui.dp(getActivity(), 20), Ui.statusBarHeight(getActivity()) + Ui.dp(getActivity(), 36), Ui.dp(getActivity(), 20), Ui.dp(getActivity(), 54));
        Ui.bg(header, Ui.gradient(getActivity(), Ui.PRIMARY, Ui.DEEP, 0));
        // 头像占位（用标签图标的「my」渲染为头像）
        TextView av = Ui.icon(getActivity(), "my", 34, Ui.PRIMARY);
        av.setGravity(Gravity.CENTER);
        // A 76dp square with a white circle background makes the placeholder avatar round.
        int aw = Ui.dp(getActivity(), 76);
        av.setLayoutParams(new LinearLayout.LayoutParams(aw, aw));
        av.setBackground(Ui.circle(getActivity(), 0xFFFFFFFF, 0, 0));
        av.setPadding(0, Ui.dp(getActivity(), 2), 0, 0);
        header.addView(av);
        TextView h1 = Ui.text(getActivity(), "登录后解锁全部功能", 18, 0xFFFFFFFF, true);
        h1.setGravity(Gravity.CENTER);
        h1.setPadding(0, Ui.dp(getActivity(), 16), 0, 0);
        header.addView(h1);
        TextView h2 = Ui.text(getActivity(), "查看课程 · 下载素材 · 领取证书", 14, 0xFFD8C4B8);
        h2.setGravity(Gravity.CENTER);
        h2.setPadding(0, Ui.dp(getActivity(), 6), 0, 0);
        header.addView(h2);
        content.addView(header);

        LinearLayout cardWrap = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        cardWrap.setPadding(Ui.dp(getActivity(), 16), 0, Ui.dp(getActivity(), 16), 0);
        // 仅用负 margin 让登录卡“上浮”盖住头部渐变阴影，不参与 weight，保证下方内容可见
        int overlap = Ui.dp(getActivity(), 28);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams cwLp = new LinearLayout.LayoutParams(-1, -2);
        // The negative top margin pulls the card 28dp up over the header's 54dp bottom padding, so
        // 26dp of gradient stays visible below the subtitle.
        cwLp.setMargins(0, -overlap, 0, 0);
        cardWrap.setLayoutParams(cwLp);
        // 登录卡（收紧内边距避免拉伸、增加圆角与阴影）
        LinearLayout card = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(Ui.dp(getActivity(), 22), Ui.dp(getActivity(), 28), Ui.dp(getActivity(), 22), Ui.dp(getActivity(), 28));
        Ui.bg(card, Ui.rounded(getActivity(), 0xFFFFFFFF, 24, Ui.LINE, 1));
        card.setElevation(Ui.dp(getActivity(), 4));
        TextView t1 = Ui.text(getActivity(), "微信一键登录", 20, Ui.TEXT, true);
        t1.setGravity(Gravity.CENTER);
        card.addView(t1);
        TextView tip = Ui.text(getActivity(), "授权后将获取您的微信昵称和头像，方便老师认识您。", 14, Ui.SUBTEXT);
        tip.setGravity(Gravity.CENTER);
        tip.setLineSpacing(0, 1.6f);
        tip.setPadding(Ui.dp(getActivity(), 8), Ui.dp(getActivity(), 10), Ui.dp(getActivity(), 8), Ui.dp(getActivity(), 22));
        card.addView(tip);
        TextView wx = Ui.text(getActivity(), "微信一键登录", 17, 0xFFFFFFFF, true);
        wx.setGravity(Gravity.CENTER);
        // 微信官方绿 + 组件规范高度，与按钮内容实际高度匹配，避免“按钮高于绿条”
        wx.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(getActivity(), 48)));
        Ui.bg(wx, Ui.rounded(getActivity(), 0xFF07C160, 24));
        wx.setElevation(Ui.dp(getActivity(), 4));
        // Each click replaces the static WeChatSDK.loginCallback, so only the most recent
        // registration receives the result, and that callback refers to this fragment.
        wx.setOnClickListener(v -> {
            // 注册授权回调：成功则后端登录后重建为「已登录」视图，否则提示已取消
            WeChatSDK.loginCallback = (errCode, code) -> {
                // Success requires ERR_OK and a non-empty authorization code. Any other
                // combination falls through to the cancel toast.
                if (errCode == BaseResp.ErrCode.ERR_OK && code != null && !code.isEmpty()) {
                    // The code is handed to doBackendLogin together with a runnable that rebuilds
                    // this screen once the backend login finishes.
                    WeChatSDK.doBackendLogin(getActivity(), code, () -> {
                        // The root is reused only while the view still exists. A detached fragment
                        // instead rebuilds on its next onResume.
                        if (getView() instanceof LinearLayout) {
                            LinearLayout r = (LinearLayout) getView();
                            r.removeAllViews(); buildLogged(r);  // 就地重建为已登录视图
                        }
                    });
                } else {
                    // Posts to the UI thread because this callback is not assumed to run on it.
                    getActivity().runOnUiThread(() ->
                        Toast.makeText(getActivity(), "微信登录已取消", Toast.LENGTH_SHORT).show());
                }
            };
            // Login starts only after the callback is in place, so the response has somewhere to
            // go.
            WeChatSDK.login();
        });
        card.addView(wx);
        cardWrap.addView(card);

        // 列表（原生图标至前，与"已登录"页功能列表统一风格）
        String[][] items = {
            {"kecheng", "登录后可查看已购买的课程"},
            {"download", "解锁每节课的配套素材下载"},
            {"zhengshu", "完成课程后领取专属结业证书"},
            {"kefu", "联系老师安装指导或答疑解惑"},
        };
        // Rows in this list get no click listener. They only describe what logging in unlocks.
        LinearLayout listGrp = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        // 列表大容器发丝边+轻阴影
        Ui.bg(listGrp, Ui.rounded(getActivity(), 0xFFFFFFFF, 18, Ui.LINE, 1));
        listGrp.setElevation(Ui.dp(getActivity(), 1));
        listGrp.setPadding(Ui.dp(getActivity(), 4), Ui.dp(getActivity(), 6), Ui.dp(getActivity(), 4), Ui.dp(getActivity(), 6));
        LinearLayout.LayoutParams listLp = Ui.lpMatch();
        listLp.setMargins(0, Ui.dp(getActivity(), 14), 0, 0);
        listGrp.setLayoutParams(listLp);
        // Each row is built from an {iconName, text} pair in items: a 40dp rounded icon tile
        // followed by the text.
        for (int i = 0; i < items.length; i++) {
            final String[] it = items[i];
            LinearLayout row = Ui.linear(getActivity(), LinearLayout.HORIZONTAL);  // 图标 | 文本，整行横排
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Ui.dp(getActivity(), 14), Ui.dp(getActivity(), 12), Ui.dp(getActivity(), 14), Ui.dp(getActivity(), 12));
            int tile = Ui.dp(getActivity(), 40);
            TextView ic = Ui.icon(getActivity(), it[0], 24, Ui.PRIMARY);
            ic.setLayoutParams(new LinearLayout.LayoutParams(tile, tile));
            ic.setGravity(Gravity.CENTER);
            ic.setBackground(Ui.rounded(getActivity(), 0xFFF6E7DC, 10));
            row.addView(ic);
            TextView name = Ui.text(getActivity(), it[1], 15, Ui.TEXT);
            // Weight 1 makes the text take all width left after the fixed 40dp tile.
            name.setLayoutParams(Ui.lpWeight(1f));
            name.setPadding(Ui.dp(getActivity(), 14), 0, 0, 0);
            row.addView(name);
            listGrp.addView(row);
        }
        // Placing the list inside cardWrap gives it the same 16dp side padding as the login card.
        cardWrap.addView(listGrp);

        // 底部链接 + 版本
        LinearLayout linksRow = Ui.linear(getActivity(), LinearLayout.HORIZONTAL);  // 隐私政策 · 用户协议
        linksRow.setGravity(Gravity.CENTER);
        linksRow.setPadding(0, Ui.dp(getActivity(), 24), 0, Ui.dp(getActivity(), 10));
        TextView p1 = Ui.text(getActivity(), "隐私政策", 13, Ui.SUBTEXT);
        // Both legal links open their own activities and work without logging in.
        p1.setOnClickListener(v -> startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class)));
        linksRow.addView(p1);
        linksRow.addView(Ui.text(getActivity(), "  ·  ", 13, Ui.MUTED));
        TextView p2 = Ui.text(getActivity(), "用户协议", 13, Ui.SUBTEXT);
        p2.setOnClickListener(v -> startActivity(new Intent(getActivity(), UserAgreementActivity.class)));
        linksRow.addView(p2);
        cardWrap.addView(linksRow);
        TextView ver = Ui.text(getActivity(), "当前版本 v" + appVersionName(), 12, Ui.MUTED);
        ver.setGravity(Gravity.CENTER);
        cardWrap.addView(ver);

        content.addView(cardWrap);
        sv.addView(content);
        // Height 0 with weight 1 lets the scroll view take the root's whole height.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    // 已登录：头像昵称 + 学习数据(同步) + 功能列表(原生图标) --------------------
    private void buildLogged(LinearLayout root) {
        // All profile fields come from the local cache. If no nickname has been saved yet, the
        // default name is shown.
        SharedPreferences sp = getActivity().getSharedPreferences("evrerel", Context.MODE_PRIVATE);
        String name = sp.getString("nickName", "乐知学员");
        ScrollView sc = new ScrollView(getActivity());
        LinearLayout c = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        c.setPadding(0, 0, 0, Ui.dp(getActivity(), 16));

        // 标题
        TextView h1 = Ui.text(getActivity(), "我的", 18, Ui.TEXT, true);
        // With no gradient header on this screen, the title itself adds the status bar height so
        // it clears the status bar.
        h1.setPadding(Ui.dp(getActivity(), 16), Ui.statusBarHeight(getActivity()) + Ui.dp(getActivity(), 12),
                Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 10));
        c.addView(h1);

        // 用户卡：【头像|信息|退出】 横向紧凑
        LinearLayout user = Ui.linear(getActivity(), LinearLayout.HORIZONTAL);
        user.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ulp = Ui.lpMatch();
        ulp.setMargins(Ui.dp(getActivity(), 16), 0, Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 12));
        user.setLayoutParams(ulp);
        user.setPadding(Ui.dp(getActivity(), 14), Ui.dp(getActivity(), 14), Ui.dp(getActivity(), 14), Ui.dp(getActivity(), 14));
        Ui.bg(user, Ui.rounded(getActivity(), 0xFFFFFFFF, 14, Ui.LINE, 1));
        int avatarSize = Ui.dp(getActivity(), 46);  // 紧凑，与卡片等比不挤
        // An empty avatar string gives the gradient placeholder instead of an image, as avatarView
        // decides.
        user.addView(avatarView(sp.getString("avatar", ""), avatarSize));
        LinearLayout uinfo = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        uinfo.setLayoutParams(Ui.lpWeight(1f));
        uinfo.setPadding(Ui.dp(getActivity(), 12), 0, 0, 0);
        uinfo.addView(Ui.text(getActivity(), name, 15, Ui.TEXT, true));
        
        // 显示用户ID（点击复制）
        final String userId = sp.getString("userId", "");
        // The ID chip appears only when a non-empty userId is stored. It is captured as final for
        // the copy click.
        if (userId != null && !userId.isEmpty()) {
            TextView idText = Ui.text(getActivity(), "ID " + userId, 11, Ui.SUBTEXT);
            idText.setBackground(Ui.rounded(getActivity(), 0xFFF1E7DA, 999, 0xFFEAD9C4, 1));  // 淡金底+琥珀细边
            idText.setPadding(Ui.dp(getActivity(), 9), Ui.dp(getActivity(), 2), Ui.dp(getActivity(), 9), Ui.dp(getActivity(), 2));
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ilp.setMargins(0, Ui.dp(getActivity(), 4), 0, 0);  // 上收紧，贴近昵称
            idText.setLayoutParams(ilp);
            idText.setOnClickListener(v -> copyText(userId));  // 点击复制ID
            uinfo.addView(idText);
        }
        user.addView(uinfo);
        // 退出登录：浅边小胶囊
        TextView logout = Ui.text(getActivity(), "退出登录", 13, Ui.TEXT);
        logout.setPadding(Ui.dp(getActivity(), 12), Ui.dp(getActivity(), 6), Ui.dp(getActivity(), 12), Ui.dp(getActivity(), 6));
        logout.setBackground(Ui.rounded(getActivity(), 0xFFFFFFFF, 999, Ui.LINE, 1));
        // Logout is local only: no request is sent, and the view is rebuilt in place right after
        // the clear.
        logout.setOnClickListener(v -> {
            // This clears the whole evrerel prefs file: token, logged flag, profile, userId and
            // myCourseCount. After it, isLogged() returns false.
            sp.edit().clear().apply();
            root.removeAllViews();
            buildUnlogged(root);
        });
        user.addView(logout);
        c.addView(user);

        // 学习数据：坚持学习天数 / 已学技巧 / 我的课程
        Context ctx = getActivity().getApplicationContext();
        int days = VisitedStore.distinctDays(ctx);
        int learned = VisitedStore.count(ctx);
        // Shows the cached course count. It stays 0 until fetchMyCourseCount first stores a value,
        // and each later fetch rebuilds this screen with the new number.
        int courseCount = getActivity().getSharedPreferences("evrerel", Context.MODE_PRIVATE).getInt("myCourseCount", 0);
        LinearLayout stats = Ui.linear(getActivity(), LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.setMargins(Ui.dp(getActivity(), 16), 0, Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 12));
        stats.setLayoutParams(slp);
        Ui.bg(stats, Ui.rounded(getActivity(), 0xFFFFFFFF, 14, Ui.LINE, 1));
        stats.setPadding(0, Ui.dp(getActivity(), 12), 0, Ui.dp(getActivity(), 12));
        // Three weight-1 columns separated by 1dp dividers share the row's width equally.
        stats.addView(statItem(String.valueOf(days), "坚持学习(天)"));
        stats.addView(statDivider());
        stats.addView(statItem(String.valueOf(learned), "已学技巧"));
        stats.addView(statDivider());
        stats.addView(statItem(String.valueOf(courseCount), "我的课程"));
        
        c.addView(stats);

        // 生成「坚持学习」卡片入口（醒目渐变大按钮，单独一行）
        TextView shareCard = Ui.text(getActivity(), "生成「坚持学习」卡片", 16, 0xFFFFFFFF, true);
        shareCard.setGravity(Gravity.CENTER);
        // A 48dp minimum height keeps this tap target tall even though its height wraps its
        // content.
        shareCard.setMinimumHeight(Ui.dp(getActivity(), 48));
        LinearLayout.LayoutParams sclp = new LinearLayout.LayoutParams(-1, -2);
        sclp.setMargins(Ui.dp(getActivity(), 16), 0, Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 14));
        shareCard.setLayoutParams(sclp);
        Ui.bg(shareCard, Ui.gradient(getActivity(), Ui.PRIMARY, Ui.DEEP, 12));
        shareCard.setOnClickListener(v -> startActivity(new Intent(getActivity(), AchievementActivity.class)));
        c.addView(shareCard);

        // 功能列表（品牌色原生图标）
        LinearLayout listGrp = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        // 列表大容器：发丝边白底圆角
        Ui.bg(listGrp, Ui.rounded(getActivity(), 0xFFFFFFFF, 20, Ui.LINE, 1));
        LinearLayout.LayoutParams glp = Ui.lpMatch();
        glp.setMargins(Ui.dp(getActivity(), 16), 0, Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 14));
        listGrp.setLayoutParams(glp);
        // Each call adds one row. addFunc and addFuncStatus insert a divider before every row but
        // the first, so these six rows get five dividers.
        addFunc(listGrp, "yuedu", "我的学习", () -> main().openMyStudy());
        addFunc(listGrp, "kecheng", "我的课程", () -> main().openMyCourses());
        addFunc(listGrp, "aikefu", "AI 客服", () -> main().openKnowledge());
        addFunc(listGrp, "kefu", "咨询老师", () -> WeChatSDK.openCustomerService());
        // 开课提醒：点击发起订阅授权
        addFuncStatus(listGrp, "tixing", "开课提醒", "已开启", Ui.GREEN,
            () -> { WeChatSDK.subscribeMessage(null); });
        // The activity is captured at build time so the update check receives it when the row is
        // clicked.
        Activity activity = getActivity();
        addFunc(listGrp, "gengxin", "检查更新", () -> AppUpdater.checkUpdate(activity, true));
        c.addView(listGrp);

        // 隐私政策 · 用户协议
        LinearLayout privRow = Ui.linear(getActivity(), LinearLayout.HORIZONTAL);
        privRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pvLp = new LinearLayout.LayoutParams(-1, -2);
        pvLp.setMargins(Ui.dp(getActivity(), 16), 0, Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 10));
        privRow.setLayoutParams(pvLp);
        TextView p1 = Ui.text(getActivity(), "隐私政策", 13, Ui.SUBTEXT);
        p1.setOnClickListener(v -> startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class)));
        privRow.addView(p1);
        privRow.addView(Ui.text(getActivity(), "  ·  ", 13, Ui.MUTED));
        TextView p2 = Ui.text(getActivity(), "用户协议", 13, Ui.SUBTEXT);
        p2.setOnClickListener(v -> startActivity(new Intent(getActivity(), UserAgreementActivity.class)));
        privRow.addView(p2);
        c.addView(privRow);

        // 应用介绍（白卡 logo + 圆角 · 左图标右文字）
        LinearLayout aboutGrp = Ui.linear(getActivity(), LinearLayout.HORIZONTAL);  // 图标 | 文本，横排
        aboutGrp.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams aLp = Ui.lpMatch();
        aLp.setMargins(Ui.dp(getActivity(), 16), 0, Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 10));
        aboutGrp.setLayoutParams(aLp);
        aboutGrp.setPadding(Ui.dp(getActivity(), 14), Ui.dp(getActivity(), 14), Ui.dp(getActivity(), 14), Ui.dp(getActivity(), 14));
        Ui.bg(aboutGrp, Ui.rounded(getActivity(), 0xFFFFFFFF, 14, Ui.LINE, 1));  // 白卡+发丝边 统一风格
        ImageView logo = Ui.image(getActivity());
        int ls = Ui.dp(getActivity(), 44);
        logo.setLayoutParams(new LinearLayout.LayoutParams(ls, ls));
        logo.setImageResource(R.drawable.logo);
        // Rounds the logo's corners to radius 12 through Ui.clip.
        Ui.clip(logo, 12);  // logo 圆角
        aboutGrp.addView(logo);
        LinearLayout aboutText = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        aboutText.setLayoutParams(Ui.lpWeight(1f));
        aboutText.setPadding(Ui.dp(getActivity(), 12), 0, 0, 0);
        aboutText.addView(Ui.text(getActivity(), "乐知学堂", 15, Ui.TEXT, true));
        TextView adesc = Ui.text(getActivity(), "乐知学堂 · 陪你慢慢学。聚焦摄影修图、短视频、书画养生，用易懂的图文与视频，陪您轻松掌握手机技巧，记录生活之美。", 13, Ui.SUBTEXT);
        adesc.setLineSpacing(0, 1.4f);
        aboutText.addView(adesc);
        TextView beian = Ui.text(getActivity(), "应用备案号：粤ICP备14070716号-5A", 11, 0xFF999999);
        beian.setPadding(0, Ui.dp(getActivity(), 6), 0, 0);
        aboutText.addView(beian);
        aboutGrp.addView(aboutText);
        c.addView(aboutGrp);

        // 注销账号 + 版本号
        LinearLayout verRow = Ui.linear(getActivity(), LinearLayout.HORIZONTAL);
        verRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams vLp = Ui.lpMatch();
        vLp.setMargins(Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 4), Ui.dp(getActivity(), 16), Ui.dp(getActivity(), 12));
        verRow.setLayoutParams(vLp);
        TextView del = Ui.text(getActivity(), "注销账号", 12, 0xFFBBBBBB);
        // Deletion is reached only through two confirmation dialogs, starting here.
        del.setOnClickListener(v -> confirmDeleteAccount());
        verRow.addView(del);
        TextView ver = Ui.text(getActivity(), "当前版本 v" + appVersionName(), 12, Ui.MUTED);
        // With weight 1 and right gravity, the version text fills the rest of the row and sits at
        // its right end, opposite the delete link.
        ver.setGravity(Gravity.RIGHT);
        ver.setLayoutParams(Ui.lpWeight(1f));
        verRow.addView(ver);
        c.addView(verRow);

        sc.addView(c);
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /** 学习数据单元(数值大字主色 / 标签小字) */
    private View statItem(String num, String label) {
        // Weight 1 lets each column take an equal share of the stats row.
        LinearLayout col = Ui.linear(getActivity(), LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setLayoutParams(Ui.lpWeight(1f));
        TextView n = Ui.text(getActivity(), num, 18, Ui.PRIMARY, true);
        n.setGravity(Gravity.CENTER);
        n.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));  // 独占一行居中，避免挤成多行
        col.addView(n);
        TextView l = Ui.text(getActivity(), label, 11, Ui.MUTED);
        l.setGravity(Gravity.CENTER);
        l.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));  // 与 stat 独占一行
        l.setPadding(0, Ui.dp(getActivity(), 3), 0, 0);
        col.addView(l);
        return col;
    }

    private View statDivider() {
        View v = new View(getActivity());
        v.setBackgroundColor(Ui.LINE);
        // 1dp wide and match-parent tall, so it spans the stats row inside its 12dp vertical
        // padding.
        v.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(getActivity(), 1), -1));
        return v;
    }

    /** 头像：有 URL 显示圆形图片，否则显示渐变圆占位 */
    private View avatarView(String url, int size) {
        // A null or empty URL falls through to the text placeholder.
        if (url != null && !url.isEmpty()) {
            ImageView iv = Ui.image(getActivity());
            iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // ImageLoader fills the view from the URL. The circle clip is set right after so the
            // image is drawn inside an oval.
            ImageLoader.load(getActivity(), iv, url);
            clipCircle(iv);
            return iv;
        }
        TextView av = new TextView(getActivity());  // 默认占位：渐变圆 + 首字
        av.setText("乐");
        av.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        av.setTextColor(0xFFFFFFFF);
        av.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        av.setGravity(Gravity.CENTER);
        av.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        // Turns the pixel size back into dp. For example, a 46dp avatar at density 3 is 138px, 138
        // / 3 = 46, and the radius passed on is 23, half the side, so the gradient draws as a
        // circle.
        float rPx = size / getResources().getDisplayMetrics().density;  // 尺寸换算为 dp，圆角半径取一半
        Ui.bg(av, Ui.gradient(getActivity(), Ui.PRIMARY, Ui.GOLD, rPx / 2f));
        return av;
    }

    /** 圆形 outline 裁剪 */
    private void clipCircle(View v) {
        // setClipToOutline makes the view's drawing follow the outline set below.
        v.setClipToOutline(true);
        v.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View view, android.graphics.Outline outline) {
                // The oval is the view's full current width and height, so a square view becomes a
                // circle.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
    }

    /** 功能列表项分隔线 */
    private void addFuncDivider(LinearLayout list) {
        View v = new View(getActivity());
        v.setBackgroundColor(Ui.LINE);
        // 1dp tall, inset 12dp at both sides to line up with the row padding.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(getActivity(), 1));
        lp.setMargins(Ui.dp(getActivity(), 12), 0, Ui.dp(getActivity(), 12), 0);
        v.setLayoutParams(lp);
        list.addView(v);
    }

    /** 功能列表项(左品牌色原生图标 + 文字 + 右箭头) */
    private void addFunc(LinearLayout list, String icon, String title, Runnable act) {
        // A divider is added only when the list already has children, which yields one divider
        // between each pair of rows and none at the top.
        if (list.getChildCount() > 0) addFuncDivider(list);
        LinearLayout r = Ui.linear(getActivity(), LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(getActivity(), 12), Ui.dp(getActivity(), 13), Ui.dp(getActivity(), 12), Ui.dp(getActivity(), 13));
        TextView ic = Ui.icon(getActivity(), icon, 20, Ui.PRIMARY);  // 品牌色原生图标
        ic.setIncludeFontPadding(false);
        LinearLayout.LayoutParams iclp = Ui.lpWrap();
        iclp.setMargins(0, 0, Ui.dp(getActivity(), 11), 0);  // 图标与文字距离，紧凑
        ic.setLayoutParams(iclp);
        r.addView(ic);
        // The title takes weight 1, which pushes the arrow to the right edge.
        r.addView(Ui.text(getActivity(), title, 15, Ui.TEXT), Ui.lpWeight(1f));
        r.addView(Ui.text(getActivity(), "›", 20, Ui.MUTED));
        r.setOnClickListener(v -> act.run());
        list.addView(r);
    }

    /** 功能列表项（带右侧状态文字，点击仍执行动作，用于开课提醒等状态展示） */
    private void addFuncStatus(LinearLayout list, String icon, String title, String status, int statusColor, Runnable act) {
        // Same divider rule and row layout as addFunc, but the right side shows the status text
        // instead of the arrow.
        if (list.getChildCount() > 0) addFuncDivider(list);
        LinearLayout r = Ui.linear(getActivity(), LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(getActivity(), 12), Ui.dp(getActivity(), 13), Ui.dp(getActivity(), 12), Ui.dp(getActivity(), 13));
        TextView ic = Ui.icon(getActivity(), icon, 20, Ui.PRIMARY);
        ic.setIncludeFontPadding(false);
        LinearLayout.LayoutParams iclp = Ui.lpWrap();
        iclp.setMargins(0, 0, Ui.dp(getActivity(), 11), 0);
        ic.setLayoutParams(iclp);
        r.addView(ic);
        r.addView(Ui.text(getActivity(), title, 15, Ui.TEXT), Ui.lpWeight(1f));
        TextView st = Ui.text(getActivity(), status, 12, statusColor, true);
        st.setPadding(Ui.dp(getActivity(), 8), 0, Ui.dp(getActivity(), 8), 0);
        r.addView(st);
        // The whole row is clickable, not just the status text.
        r.setOnClickListener(v -> act.run());
        list.addView(r);
    }

    /** 分享应用 */
    private void shareApp() {
        // ACTION_SEND with type text/plain, wrapped in a chooser, lets the user pick any app that
        // accepts shared text.
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, "乐知学堂 — 中老年人的手机摄影课堂");
        startActivity(Intent.createChooser(it, "分享"));
    }

    /** 注销账号第一次确认 */
    private void confirmDeleteAccount() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle("注销账号");
        b.setMessage("注销后您的账号、学习记录、证书等所有数据将被永久删除，且无法恢复。确定要继续吗？");
        // The first positive button only opens the second dialog. Nothing is deleted at this step.
        b.setPositiveButton("继续", (d, w) -> confirmDeleteAccountAgain());
        // A null listener just dismisses the dialog.
        b.setNegativeButton("取消", null);
        b.setCancelable(true);
        b.show();
    }

    /** 注销账号二次确认 */
    private void confirmDeleteAccountAgain() {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle("再次确认");
        b.setMessage("此操作不可撤销！注销后将无法登录查看已购课程、学习记录也将清空。您确定真的要注销账号吗？");
        // Only this button reaches doDeleteAccount.
        b.setPositiveButton("确认注销", (d, w) -> doDeleteAccount());
        b.setNegativeButton("保留账号", null);
        b.setCancelable(true);
        b.show();
    }

    /** 执行账号注销：通知后端，本地清除登录态 */
    private void doDeleteAccount() {
        // phone and token are read on the UI thread before the request starts. A later change to
        // preferences does not affect the request.
        SharedPreferences sp = getActivity().getSharedPreferences("evrerel", Context.MODE_PRIVATE);
        final String phone = sp.getString("phone", "");
        final String token = sp.getString("token", "");
        new Thread(() -> {
            boolean deleted = false;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(API_BASE + "/api/account/delete").openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The Authorization header is sent only when a token is stored.
                if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
                c.setDoOutput(true);
                // Double quotes are stripped from phone before it is put into the hand-built JSON.
                // An empty phone yields {"phone":""}.
                String body = "{\"phone\":\"" + phone.replace("\"", "") + "\"}";
                java.io.OutputStream os = c.getOutputStream();
                // The body is written and the stream closed before the status is read.
                os.write(body.getBytes("utf-8")); os.close();
                // getResponseCode is what actually sends the POST. Only a 2xx status counts as
                // deleted.
                deleted = c.getResponseCode() / 100 == 2;  // 触发请求
                c.disconnect();
            } catch (Exception ignored) {}
            // A failed, refused or timed-out request keeps the account and the local login state.
            if (!deleted) {
                if (getActivity() != null) getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "注销失败，请检查网络后重试", Toast.LENGTH_SHORT).show());
                return;
            }
            // Local state is cleared only after the server has accepted the deletion, and
            // isLogged() then returns false.
            sp.edit().clear().apply();
            // The toast needs an attached activity. The view is rebuilt only if it still exists,
            // and otherwise onResume shows the logged-out screen later.
            if (getActivity() != null) getActivity().runOnUiThread(() -> {
                Toast.makeText(getActivity(), "账号已注销", Toast.LENGTH_SHORT).show();
                if (getView() instanceof LinearLayout) {
                    LinearLayout root = (LinearLayout) getView();
                    root.removeAllViews(); buildUnlogged(root);
                }
            });
        }).start();
    }

    /**
     * Any lookup failure falls back to the fixed string "1.0.0".
     */
    private String appVersionName() {
        try {
            return getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) { return "1.0.0"; }
    }

    /** 复制用户ID到剪贴板 */
    private void copyText(String text) {
        // Exceptions are swallowed. A null clipboard service copies nothing and shows no toast.
        try {
            android.content.ClipboardManager cm = (android.content.ClipboardManager)
                getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                // The clip is stored as plain text with the label "userId".
                cm.setPrimaryClip(android.content.ClipData.newPlainText("userId", text));
                Toast.makeText(getActivity(), "用户ID已复制", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ignored) {}
    }
}
