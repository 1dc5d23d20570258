/*
 * Hosts the three bottom tabs in one activity. onCreate first sets up the process-wide singletons:
 * config, data repository, player and the WeChat API. It then builds a column holding a weighted
 * content frame, the mini player bar and the tab bar, and restores or shows a tab. showTab swaps
 * fragments inside the frame by hiding the others and adding or showing the chosen one, tagged
 * "tab" plus its index. tint records that index in current and recolours the bar. Between onStart
 * and onStop the activity is a PlayerManager listener, and onStateChanged redraws the mini bar.
 */
package com.evrerel.app;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** 启动页：首页 / 学一招 / 我的 三个底部标签，标签栏上方为迷你播放条。 */
public class MainActivity extends Activity implements PlayerManager.Listener {

    /**
     * TITLES, ICONS, frags, tabIcons and tabLabels are all indexed by tab position 0 to 2.
     * ICONS[i][0] is the outline glyph and ICONS[i][1] the filled glyph used for the selected tab.
     */
    private static final String[] TITLES = {"首页", "学一招", "我的"};
    private static final String[][] ICONS = {{"home", "homefill"}, {"creative", "creativefill"}, {"my", "myfill"}};

    private final Fragment[] frags = new Fragment[3];
    private final TextView[] tabIcons = new TextView[3];
    private final TextView[] tabLabels = new TextView[3];
    /**
     * -1 means no tab has been shown yet, so the first showTab call, even showTab(0), never
     * returns early.
     */
    private int current = -1;

    private LinearLayout mini;
    private TextView miniTitle, miniTime, miniToggle;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 内容铺到状态栏下，各页自己留出状态栏高度
        getWindow().setStatusBarColor(0x00000000);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        AppConfig.refresh(this);
        DataRepo.init(this);
        PlayerManager pm = PlayerManager.get();
        pm.init(this);
        // bootLoad is only requested when the player already reports a track; without one, the
        // mini bar stays hidden.
        if (pm.hasTrack()) pm.bootLoad();
        WeChatSDK.init(this);

        LinearLayout root = Ui.linear(this, LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.BG);
        FrameLayout content = new FrameLayout(this);
        // The frame gets android.R.id.tabcontent so showTab can add fragments into it by id. It
        // must be part of the content view before the first commitNow.
        content.setId(android.R.id.tabcontent);
        // A height of 0 with weight 1 gives the frame all the height left over after the mini bar
        // and the tab bar.
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(miniBar());
        root.addView(tabBar());
        setContentView(root);

        // 重建时沿用系统恢复的页面
        for (int i = 0; i < 3; i++) frags[i] = getFragmentManager().findFragmentByTag("tab" + i);
        // A rebuilt activity reads back the index stored by onSaveInstanceState. For example, a
        // bundle with tab=2 checks frags[2]. A first start uses tab 0.
        int saved = b == null ? 0 : b.getInt("tab");
        // 恢复的页面尚无视图，其显示与隐藏也已由系统恢复：只标记当前标签
        if (frags[saved] != null) tint(saved); else showTab(0);
        AppUpdater.checkUpdate(this);
    }

    private View tabBar() {
        LinearLayout bar = Ui.linear(this, LinearLayout.HORIZONTAL);
        bar.setBackground(Ui.rounded(this, 0xFFFFFFFF, 0, Ui.LINE, 1));
        bar.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        for (int i = 0; i < 3; i++) {
            LinearLayout tab = Ui.linear(this, LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tabIcons[i] = Ui.icon(this, ICONS[i][0], 22, Ui.MUTED);
            tabLabels[i] = Ui.text(this, TITLES[i], 12, Ui.MUTED);
            tabLabels[i].setPadding(0, Ui.dp(this, 2), 0, 0);
            tabIcons[i].setGravity(Gravity.CENTER);
            tabLabels[i].setGravity(Gravity.CENTER);
            tab.addView(tabIcons[i]);
            tab.addView(tabLabels[i]);
            final int idx = i;
            // idx is a fresh final copy on each pass, so each listener keeps its own index; the
            // third tab calls showTab(2).
            tab.setOnClickListener(v -> showTab(idx));
            bar.addView(tab, Ui.lpWeight(1));
        }
        return bar;
    }

    private View miniBar() {
        mini = Ui.linear(this, LinearLayout.HORIZONTAL);
        mini.setGravity(Gravity.CENTER_VERTICAL);
        mini.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        mini.setBackground(Ui.rounded(this, Ui.PAPER, 0, Ui.LINE, 1));
        TextView note = Ui.icon(this, "yuedu", 18, Ui.PRIMARY);
        note.setPadding(0, 0, Ui.dp(this, 10), 0);
        mini.addView(note);
        LinearLayout mid = Ui.linear(this, LinearLayout.VERTICAL);
        miniTitle = Ui.text(this, "", 14, Ui.TEXT, true);
        miniTitle.setSingleLine(true);
        miniTitle.setEllipsize(TextUtils.TruncateAt.END);
        miniTime = Ui.text(this, "", 11, Ui.MUTED);
        mid.addView(miniTitle);
        mid.addView(miniTime);
        mini.addView(mid, Ui.lpWeight(1));
        miniToggle = Ui.icon(this, "playfill", 22, Ui.PRIMARY);
        miniToggle.setGravity(Gravity.CENTER);
        miniToggle.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        miniToggle.setOnClickListener(v -> {
            PlayerManager pm = PlayerManager.get();
            if (pm.isPlaying()) pm.pause(); else pm.resume();
        });
        mini.addView(miniToggle);
        // The bar starts hidden; onStateChanged makes it visible once the player has a track.
        mini.setVisibility(View.GONE);
        return mini;
    }

    private void showTab(int i) {
        // Tapping the selected tab again does nothing. This also keeps a second fragment from
        // being added for the same index.
        if (i == current) return;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Every other existing tab is hidden in the same transaction, so only one fragment is
        // visible after the commit.
        for (int k = 0; k < 3; k++) if (k != i && frags[k] != null) ft.hide(frags[k]);
        if (frags[i] == null) {
            // A fragment is created on its first visit only. Its tag lets onCreate find it again
            // with findFragmentByTag after a rebuild.
            frags[i] = i == 0 ? new HomeFragment() : i == 1 ? new LearnFragment() : new MineFragment();
            ft.add(android.R.id.tabcontent, frags[i], "tab" + i);
        } else {
            ft.show(frags[i]);
        }
        // 立即执行，切到学一招后可马上设置分类
        ft.commitNow();
        // tint runs after the commit, so current changes only once the fragment change has taken
        // place.
        tint(i);
    }

    /** 标记当前标签，着色标签栏 */
    private void tint(int i) {
        current = i;
        for (int k = 0; k < 3; k++) {
            int color = k == i ? Ui.PRIMARY : Ui.MUTED;
            // The selected tab gets the filled glyph from ICONS[k][1] and PRIMARY colour; the
            // others get the outline glyph and MUTED.
            tabIcons[k].setText(IconFont.glyph(ICONS[k][k == i ? 1 : 0]));
            tabIcons[k].setTextColor(color);
            tabLabels[k].setTextColor(color);
        }
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // current is what onCreate reads back under "tab" when the activity is rebuilt.
        out.putInt("tab", current);
    }

    /** AppUpdater 以 9001 打开「允许安装未知应用」设置：返回时已允许则继续安装已下载的更新包 */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9001 && getPackageManager().canRequestPackageInstalls()) {
            AppUpdater.startInstall(this, ApkProvider.getApkFile(this));
        }
    }

    public void openMyStudy() { startActivity(new Intent(this, MyStudyActivity.class)); }

    public void openMyCourses() { startActivity(new Intent(this, CoursesActivity.class).putExtra("mode", "my")); }

    /** 学一招的 AI 分类 */
    public void openKnowledge() {
        // showTab commits with commitNow, so frags[1] exists and is attached before the cast and
        // setCategory. If tab 1 is already current, showTab returns early and the existing
        // fragment is used.
        showTab(1);
        ((LearnFragment) frags[1]).setCategory("AI");
    }

    @Override protected void onStart() {
        super.onStart();
        PlayerManager.get().addListener(this);
        // Refreshing right away makes the mini bar show playback that changed while the activity
        // was stopped.
        onStateChanged();
    }

    @Override protected void onStop() {
        // The listener is removed on stop, so player updates stop reaching this activity's views
        // until the next onStart.
        PlayerManager.get().removeListener(this);
        super.onStop();
    }

    /** MusicService 经 PlayerManager 报来的播放状态与进度 */
    @Override public void onStateChanged() {
        PlayerManager pm = PlayerManager.get();
        mini.setVisibility(pm.hasTrack() ? View.VISIBLE : View.GONE);
        // With no track, the bar stays hidden and its texts are left as they were.
        if (!pm.hasTrack()) return;
        miniTitle.setText(pm.getTitle());
        miniTime.setText(mmss(pm.getPosition()) + " / " + mmss(pm.getDuration()));
        // The toggle shows the "stop" glyph while playing. That matches the tap action, which
        // pauses a playing player and otherwise resumes it.
        miniToggle.setText(IconFont.glyph(pm.isPlaying() ? "stop" : "playfill"));
        miniToggle.setContentDescription(pm.isPlaying() ? "暂停" : "播放");
    }

    private static String mmss(int ms) {
        // Negative input is clamped to 0. For example, 125999 ms becomes 125 s, which is 2 min 5
        // s, so the result is "02:05".
        int s = Math.max(0, ms) / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", s / 60, s % 60);
    }
}
