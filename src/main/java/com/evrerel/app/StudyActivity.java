/*
 * Builds the lesson list of one course from DataRepo's course JSON. It uses the "id" extra, and
 * uses "courseName" as the title when that extra is given. Entries of chapters_detail become
 * either section headings or numbered lesson rows. Each row opens VideoPromptActivity with that
 * entry's video fields. A bottom button passes the course name on to CertificateActivity.
 */
package com.evrerel.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 已购课程学习页：课时列表（点开播放）与领取结业证书。 */
public class StudyActivity extends BaseActivity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        DataRepo.init(this);
        // A missing id becomes 0. A course that cannot be found comes back as c, which may be
        // null; the code below treats null as a course with no chapters.
        JSONObject c = DataRepo.course(getIntent().getIntExtra("id", 0));
        String name = getIntent().getStringExtra("courseName");
        // The title falls back in order: the intent extra, then shopTitle, then shopShortTitle,
        // then an empty string.
        if (name == null || name.isEmpty()) name = DataRepo.opt(c,"shopTitle",DataRepo.opt(c,"shopShortTitle",""));
        final String courseName = name;
        root = root(Ui.statusBarHeight(this));
        root.addView(nav("课程学习"));
        ScrollView sv = new ScrollView(this);
        LinearLayout content = Ui.linear(this, LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(this,16),Ui.dp(this,16),Ui.dp(this,16),Ui.dp(this,24));
        TextView t = Ui.text(this, courseName, 18, Ui.TEXT, true); t.setPadding(0,0,0,Ui.dp(this,8)); content.addView(t);
        JSONArray ch = c == null ? null : c.optJSONArray("chapters_detail");
        // no counts lesson rows only, so headings don't take a number. Levels "0","1","1" give one
        // heading, then "1. " and "2. ".
        int no = 0;
        // Entries that are not JSON objects are skipped without being counted.
        if (ch != null) for (int i=0;i<ch.length();i++) { JSONObject x=ch.optJSONObject(i); if (x==null) continue;
            String title = DataRepo.opt(x,"title","");
            // Level "0" entries are section heads, not lessons.
            if ("0".equals(x.optString("level"))) { TextView h=Ui.text(this,title,14,Ui.SUBTEXT,true); h.setPadding(0,Ui.dp(this,12),0,Ui.dp(this,6)); content.addView(h); continue; }
            LinearLayout l = Ui.linear(this, LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL);
            l.setPadding(Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,14)); Ui.bg(l, Ui.rounded(this, Color.WHITE, 14));
            LinearLayout.LayoutParams lp = Ui.lpMatch(); lp.setMargins(0,0,0,Ui.dp(this,10)); l.setLayoutParams(lp);
            l.addView(Ui.text(this, (++no)+". "+title, 15, Ui.TEXT), Ui.lpWeight(1));
            l.addView(Ui.text(this, "▶", 14, Ui.PRIMARY));
            // VideoPromptActivity plays the url, else opens the Channels feed, else says there is no video.
            l.setOnClickListener(v -> startActivity(new Intent(this, VideoPromptActivity.class).putExtra("title", title)
                    .putExtra("url", x.optString("video", "")).putExtra("feedId", x.optString("feedId", "")).putExtra("finderUserName", x.optString("finderUserName", ""))));
            content.addView(l);
        }
        // This shows when there is no chapter list, or when the list holds only headings.
        if (no == 0) { TextView e = Ui.text(this, "暂无课时，请稍后再来", 14, Ui.MUTED); e.setGravity(Gravity.CENTER); e.setPadding(0,Ui.dp(this,40),0,0); content.addView(e); }
        sv.addView(content);
        // The weighted scroll area fills the space between the nav bar and the certificate button,
        // so the button stays at the bottom.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView cert = Ui.text(this, "领取结业证书", 16, Color.WHITE, true);
        cert.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, Ui.dp(this,48)); clp.setMargins(Ui.dp(this,16),Ui.dp(this,8),Ui.dp(this,16),Ui.dp(this,14));
        Ui.bg(cert, Ui.gradient(this, Ui.PINK, Ui.PRIMARY_DARK, 24));
        // The button opens the certificate page with the same title the header shows.
        cert.setOnClickListener(v -> startActivity(new Intent(this, CertificateActivity.class).putExtra("courseName", courseName)));
        root.addView(cert, clp);
        setContentView(root);
    }
}
