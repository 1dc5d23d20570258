package com.evrerel.app;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** 「坚持学习」卡片：昵称、学习天数与技巧数、最近学习，可分享。 */
public class AchievementActivity extends BaseActivity {
    private static final int RECENT_MAX = 3;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        root = root(Ui.statusBarHeight(this));
        root.addView(nav("坚持学习"));

        String name = getSharedPreferences("evrerel", MODE_PRIVATE).getString("nickName", "乐知学员");
        int days = VisitedStore.distinctDays(this);
        int learned = VisitedStore.count(this);
        List<VisitedStore.Visit> visits = VisitedStore.list(this);

        ScrollView sv = new ScrollView(this);
        LinearLayout wrap = Ui.linear(this, LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));

        // 卡片：渐变底
        LinearLayout card = Ui.linear(this, LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 24), Ui.dp(this, 20), Ui.dp(this, 24));
        Ui.bg(card, Ui.gradient(this, Ui.PRIMARY, Ui.DEEP, 18));

        ImageView logo = Ui.image(this);
        logo.setLayoutParams(Ui.lp(this, Ui.dp(this, 48), Ui.dp(this, 48)));
        logo.setImageResource(R.drawable.logo);
        Ui.clip(logo, 12);
        card.addView(logo);
        TextView brand = Ui.text(this, "乐知学堂 · 陪你慢慢学", 13, 0xFFF3E3D6);
        brand.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 14));
        card.addView(brand);

        card.addView(Ui.text(this, name, 20, 0xFFFFFFFF, true));
        TextView dayText = Ui.text(this, "已坚持学习 " + days + " 天", 26, 0xFFFFFFFF, true);
        dayText.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 4));
        card.addView(dayText);
        card.addView(Ui.text(this, "累计学会 " + learned + " 个技巧", 15, 0xFFF3E3D6));

        // 最近学习
        if (!visits.isEmpty()) {
            LinearLayout recent = Ui.linear(this, LinearLayout.VERTICAL);
            recent.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
            Ui.bg(recent, Ui.rounded(this, 0x26FFFFFF, 12));
            LinearLayout.LayoutParams rlp = Ui.lpMatch();
            rlp.setMargins(0, Ui.dp(this, 18), 0, 0);
            recent.setLayoutParams(rlp);
            recent.addView(Ui.text(this, "最近学习", 13, 0xFFF3E3D6, true));
            for (int i = 0; i < visits.size() && i < RECENT_MAX; i++) {
                TextView t = Ui.text(this, "· " + visits.get(i).title, 14, 0xFFFFFFFF);
                t.setPadding(0, Ui.dp(this, 6), 0, 0);
                recent.addView(t);
            }
            card.addView(recent);
        }

        // 二维码
        LinearLayout qrRow = Ui.linear(this, LinearLayout.HORIZONTAL);
        qrRow.setGravity(Gravity.CENTER_VERTICAL);
        qrRow.setPadding(0, Ui.dp(this, 18), 0, 0);
        ImageView qr = Ui.image(this);
        qr.setLayoutParams(Ui.lp(this, Ui.dp(this, 64), Ui.dp(this, 64)));
        qr.setImageResource(R.drawable.qrcode);
        Ui.bg(qr, Ui.rounded(this, 0xFFFFFFFF, 8));
        qrRow.addView(qr);
        TextView qrLabel = Ui.text(this, "扫码和我一起学", 13, 0xFFF3E3D6);
        qrLabel.setPadding(Ui.dp(this, 12), 0, 0, 0);
        qrRow.addView(qrLabel);
        card.addView(qrRow);
        wrap.addView(card);

        TextView share = Ui.text(this, "分享", 17, 0xFFFFFFFF, true);
        share.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 48));
        slp.setMargins(0, Ui.dp(this, 20), 0, 0);
        share.setLayoutParams(slp);
        Ui.bg(share, Ui.gradient(this, Ui.PINK, Ui.PRIMARY_DARK, 24));
        share.setOnClickListener(v -> share("坚持学习",
                name + " 在乐知学堂已坚持学习 " + days + " 天，累计学会 " + learned + " 个技巧，一起来学吧！"));
        wrap.addView(share);

        sv.addView(wrap);
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }
}
