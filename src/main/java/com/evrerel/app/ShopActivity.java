package com.evrerel.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 好物推荐 — flat list of all products with price prominently shown. */
public class ShopActivity extends BaseActivity {

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        root = root(Ui.statusBarHeight(this));
        root.addView(nav("好物推荐"));

        ScrollView sv = new ScrollView(this);
        LinearLayout col = Ui.linear(this, LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this,16), Ui.dp(this,12), Ui.dp(this,16), Ui.dp(this,24));

        JSONArray prods = DataRepo.products();
        for (int i = 0; i < prods.length(); i++) {
            JSONObject p = prods.optJSONObject(i);
            if (p == null) continue;
            col.addView(productCard(p, i));
        }

        sv.addView(col);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    /** Row layout: image | text column with name, subtitle and price */
    private LinearLayout productCard(JSONObject p, int pos) {
        LinearLayout card = Ui.linear(this, LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(this,12), Ui.dp(this,12), Ui.dp(this,12), Ui.dp(this,12));
        Ui.bg(card, Ui.rounded(this, 0xFFFFFFFF, 16));
        card.setElevation(Ui.dp(this,2));
        LinearLayout.LayoutParams lp = Ui.lpMatch();
        lp.setMargins(0,0,0, Ui.dp(this,12));
        card.setLayoutParams(lp);

        // ── Image (80x80) ──
        JSONArray head = p.optJSONArray("shopHeadImgs");
        String imgUrl = (head != null && head.length() > 0) ? head.optString(0, "") : "";

        FrameLayout imgWrap = new FrameLayout(this);
        imgWrap.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this,80), Ui.dp(this,80)));
        Ui.bg(imgWrap, Ui.gradient(this, 0xFFF5EEF8, 0xFFEEE3F8, 12));
        Ui.clip(imgWrap, 12);
        if (!imgUrl.isEmpty() && imgUrl.startsWith("http")) {
            ImageView img = Ui.image(this);
            img.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            imgWrap.addView(img);
            ImageLoader.load(this, img, imgUrl);
        }
        card.addView(imgWrap);

        // ── Text column (name + subtitle + price) ──
        LinearLayout textCol = Ui.linear(this, LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tcP = Ui.lpWeight(1);
        tcP.setMargins(Ui.dp(this,12), 0, 0, 0);
        textCol.setLayoutParams(tcP);

        // Name
        TextView name = Ui.text(this, DataRepo.opt(p, "name", ""), 16, Ui.TEXT, true);
        name.setLineSpacing(0, 1.4f);
        textCol.addView(name);

        // Subtitle
        String sub = DataRepo.opt(p, "subtitle", "");
        if (!sub.isEmpty()) {
            TextView subTv = Ui.text(this, sub, 13, Ui.SUBTEXT);
            LinearLayout.LayoutParams slp = Ui.lpWrap();
            slp.setMargins(0, Ui.dp(this,4), 0, 0);
            subTv.setLayoutParams(slp);
            textCol.addView(subTv);
        }

        // Price row
        LinearLayout priceRow = Ui.linear(this, LinearLayout.HORIZONTAL);
        priceRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams prLp = Ui.lpMatch();
        prLp.setMargins(0, Ui.dp(this,4), 0, 0);
        priceRow.setLayoutParams(prLp);

        TextView price = Ui.text(this, "¥" + money(p), 18, Ui.PINK, true);
        priceRow.addView(price, Ui.lpWeight(1));

        // "查看详情" small button
        TextView detail = Ui.text(this, "查看详情", 12, 0xFFFFFFFF, true);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(Ui.dp(this,12), Ui.dp(this,5), Ui.dp(this,12), Ui.dp(this,5));
        Ui.bg(detail, Ui.gradient(this, Ui.PINK, Ui.PRIMARY_DARK, 14));
        priceRow.addView(detail);

        textCol.addView(priceRow);
        card.addView(textCol);

        int pid = p.optInt("id", pos + 1);
        card.setOnClickListener(v -> startActivity(new Intent(this, ShopDetailActivity.class)
            .putExtra("id", pid)));
        return card;
    }

    private String money(JSONObject p) {
        double v = p.optDouble("price");
        return v == Math.floor(v) ? String.valueOf((long)v) : String.valueOf(v);
    }
}
