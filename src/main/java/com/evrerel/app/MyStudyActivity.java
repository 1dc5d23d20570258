/*
 * Lists the articles recorded by VisitedStore, with a header showing their count, followed by one
 * card per visit, or by an empty-state prompt when there are none. Each card resolves an icon from
 * the visit's category, falling back to the article data and then to a default icon. Tapping a
 * card opens ArticleDetailActivity with the visit id. The empty state's button returns to
 * MainActivity.
 */
package com.evrerel.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MyStudyActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // root is inherited from BaseActivity and built below the status bar height.
        root = root(Ui.statusBarHeight(this));
        root.addView(nav("我的学习"));

        ScrollView scroll = new ScrollView(this);
        LinearLayout content = Ui.linear(this, LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));

        // Read once while building the screen. The header count and the cards both come from this
        // list.
        List<VisitedStore.Visit> list = VisitedStore.list(this);
        LinearLayout head = Ui.linear(this, LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, 0, 0, Ui.dp(this, 16));
        TextView headIcon = Ui.icon(this, "yuedu", 18, Ui.PRIMARY);
        headIcon.setIncludeFontPadding(false);
        LinearLayout.LayoutParams hilp = Ui.lpWrap();
        hilp.setMargins(0, 0, Ui.dp(this, 6), 0);
        headIcon.setLayoutParams(hilp);
        head.addView(headIcon);
        TextView title = Ui.text(this, "我已学习 " + list.size() + " 篇内容", 15, Ui.PRIMARY, true);
        head.addView(title);
        content.addView(head);

        if (list.isEmpty()) {
            content.addView(emptyState());
        } else {
            for (VisitedStore.Visit visit : list) {
                content.addView(recordCard(visit));
            }
        }
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll view fill the space below the nav bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    private LinearLayout recordCard(VisitedStore.Visit visit) {
        LinearLayout card = Ui.linear(this, LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        Ui.bg(card, Ui.rounded(this, Color.WHITE, 14));
        card.setElevation(Ui.dp(this, 2));
        LinearLayout.LayoutParams cardLp = Ui.lpMatch();
        cardLp.setMargins(0, 0, 0, Ui.dp(this, 10));
        card.setLayoutParams(cardLp);

        // Category fallback chain: the visit's own value, else the article's category field, else
        // empty. For example, an empty category with no stored article gives "", and the icon
        // check below then picks "yuedu".
        String category = visit.category;
        if (category == null || category.isEmpty()) {
            JSONObject article = ArticleData.get(this, visit.id);
            if (article != null) category = ArticleData.opt(article, "category", "");
            else category = "";
        }
        String iconName = ArticleData.categoryIcon(this, category);
        // Both an empty name and one the icon font lacks fall back to the default icon.
        if (iconName.isEmpty() || !IconFont.has(iconName)) iconName = "yuedu";

        LinearLayout iconWrap = Ui.linear(this, LinearLayout.VERTICAL);
        iconWrap.setGravity(Gravity.CENTER);
        int iconSize = Ui.dp(this, 44);
        iconWrap.setLayoutParams(Ui.lp(this, iconSize, iconSize));
        Ui.bg(iconWrap, Ui.rounded(this, Ui.TAG_BG, 10));
        TextView iconView = Ui.icon(this, iconName, 22, Ui.PRIMARY);
        iconView.setIncludeFontPadding(false);
        iconView.setLineSpacing(0, 1f);
        iconView.setGravity(Gravity.CENTER);
        iconView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        iconWrap.addView(iconView);
        card.addView(iconWrap);

        LinearLayout col = Ui.linear(this, LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 12), 0, 0, 0);
        col.setLayoutParams(Ui.lpWeight(1));
        // A null or empty title shows the placeholder label, and single-line mode keeps every card
        // the same height.
        TextView titleTv = Ui.text(this, visit.title != null && !visit.title.isEmpty() ? visit.title : "未命名内容", 15, Ui.TEXT, true);
        titleTv.setSingleLine(true);
        TextView dateTv = Ui.text(this, fmtDate(visit.ts), 12, Ui.MUTED);
        dateTv.setPadding(0, Ui.dp(this, 4), 0, 0);
        col.addView(titleTv);
        col.addView(dateTv);
        card.addView(col);

        // The visit id is passed as the "id" extra.
        card.setOnClickListener(v -> startActivity(new Intent(this, ArticleDetailActivity.class).putExtra("id", visit.id)));
        return card;
    }

    private LinearLayout emptyState() {
        LinearLayout box = Ui.linear(this, LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(this, 24), Ui.dp(this, 60), Ui.dp(this, 24), Ui.dp(this, 24));

        TextView icon = Ui.icon(this, "yuedu", 48, Ui.PRIMARY);
        icon.setGravity(Gravity.CENTER);
        icon.setLayoutParams(Ui.lp(this, Ui.dp(this, 110), Ui.dp(this, 110)));
        Ui.bg(icon, Ui.rounded(this, Color.parseColor("#F7EEE7"), 60));
        TextView title = Ui.text(this, "还没有学习记录", 18, Ui.TEXT, true);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Ui.dp(this, 16), 0, 0);
        TextView sub = Ui.text(this, "去「学一招」看看图文和音频技巧吧", 13, Ui.SUBTEXT);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 24));

        TextView go = Ui.text(this, "去学一招 →", 16, Color.WHITE, true);
        go.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
        btnLp.setMargins(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        go.setLayoutParams(btnLp);
        Ui.bg(go, Ui.gradient(this, Ui.PRIMARY, Ui.DEEP, 24));
        // Finishing here means Back from MainActivity does not return to this empty screen.
        go.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });

        box.addView(icon);
        box.addView(title);
        box.addView(sub);
        box.addView(go);
        return box;
    }

    private String fmtDate(long ts) {
        try {
            // ts is in epoch milliseconds, formatted as year-month-day in the device's time zone.
            // Any formatting exception yields an empty date line.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ts));
        } catch (Exception e) {
            return "";
        }
    }
}
