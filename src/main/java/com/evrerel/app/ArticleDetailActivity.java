package com.evrerel.app;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 文章详情：标题、分类、正文；有音频时可「听文章」（按分类连播），打开即记入学习记录。 */
public class ArticleDetailActivity extends BaseActivity implements PlayerManager.Listener {
    private String id, category, audio;
    private TextView playBtn;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        id = getIntent().getStringExtra("id");
        JSONObject a = ArticleData.get(this, id);
        if (a == null) {
            toast("文章不存在或已下架");
            finish();
            return;
        }
        String title = ArticleData.opt(a, "title", "");
        category = ArticleData.opt(a, "category", "");
        audio = ArticleData.opt(a, "audio", "");
        VisitedStore.add(this, id, title, category);

        root = root(Ui.statusBarHeight(this));
        root.addView(nav("文章详情"));
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = Ui.linear(this, LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 20), Ui.dp(this, 32));
        TextView t = Ui.text(this, title, 22, Ui.TEXT, true);
        t.setLineSpacing(0, 1.2f);
        content.addView(t);
        String catName = ArticleData.categoryName(this, category);
        if (!catName.isEmpty()) content.addView(Ui.pill(this, catName, 12, Ui.PRIMARY, Ui.TAG_BG, 999));

        if (!audio.isEmpty()) {
            PlayerManager pm = PlayerManager.get();
            pm.init(this);
            playBtn = Ui.text(this, "", 16, 0xFFFFFFFF, true);
            playBtn.setGravity(Gravity.CENTER);
            Ui.bg(playBtn, Ui.gradient(this, Ui.PRIMARY, Ui.DEEP, 24));
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
            bl.setMargins(0, Ui.dp(this, 16), 0, 0);
            playBtn.setLayoutParams(bl);
            playBtn.setOnClickListener(v -> {
                if (!mine()) playCategory();
                else if (pm.isPlaying()) pm.pause();
                else pm.resume();
            });
            content.addView(playBtn);
            pm.addListener(this);
            // 已在播本篇时不从头重播
            if (getIntent().getBooleanExtra("autoplay", false) && !(mine() && pm.isPlaying())) playCategory();
            onStateChanged();
        }

        TextView body = Ui.text(this, ArticleData.opt(a, "content", ""), 17, Ui.TEXT);
        body.setLineSpacing(0, 1.5f);
        body.setPadding(0, Ui.dp(this, 20), 0, 0);
        content.addView(body);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    private boolean mine() { return audio.equals(PlayerManager.get().getUrl()); }

    /** 本分类有音频的文章组成队列，从本篇开始，上一篇/下一篇与播完续播都走这个队列 */
    private void playCategory() {
        JSONArray list = ArticleData.listByCategory(this, category);
        List<PlayerManager.AudioItem> q = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            String u = ArticleData.opt(o, "audio", "");
            if (u.isEmpty()) continue;
            if (id.equals(ArticleData.opt(o, "id", ""))) start = q.size();
            q.add(new PlayerManager.AudioItem(ArticleData.opt(o, "title", ""), u, ArticleData.opt(o, "cover", "")));
        }
        PlayerManager.get().playQueue(q, start);
    }

    @Override public void onStateChanged() {
        if (playBtn != null) playBtn.setText(mine() && PlayerManager.get().isPlaying() ? "暂停" : "听文章");
    }

    @Override protected void onDestroy() {
        PlayerManager.get().removeListener(this);
        super.onDestroy();
    }
}
