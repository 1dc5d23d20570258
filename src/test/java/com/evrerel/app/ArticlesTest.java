/*
 * Drives the learning screens through their views and checks what they start and store.
 * LearnFragment filters its article cards by a search box and by category chips, and its "听文章"
 * button opens ArticleDetailActivity with autoplay. The detail screen fills the PlayerManager
 * queue, starts the player service and records a visit in VisitedStore. MyStudyActivity then lists
 * that visit. Each test resets shared statics before it runs and settles pending work after, so
 * state from one test cannot leak into the next.
 */
package com.evrerel.app;

import static com.evrerel.app.AppTestSupport.tap;
import static com.evrerel.app.AppTestSupport.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After public void settle() throws Exception { AppTestSupport.settle(); }
    @Before public void setUp() throws Exception { AppTestSupport.resetStatics(); }

    /**
     * Depth-first search that returns the first view of the given type, or the first one whose
     * text also matches when text is non-null. A non-null text needs a TextView subclass, because
     * the view is cast to read it.
     */
    static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), type, text); if (f != null) return f;
        }
        return null;
    }
    /** Titles of the listed article cards (the line above each "分类 · 图文/音频"). */
    static List<String> titles(View v) {
        List<String> t = texts(v), out = new ArrayList<>();
        // Starts at 1 so that i - 1 always exists. Each line ending in the suffix marks a card,
        // and the line before it is that card's title; for example texts [..., "X", "摄影 · 图文/音频"]
        // yield "X".
        for (int i = 1; i < t.size(); i++) if (t.get(i).endsWith(" · 图文/音频")) out.add(t.get(i - 1));
        return out;
    }

    @Test public void learnSearchesByTitleOrCategoryAndSwitchesChips() {
        // commitNow attaches the fragment synchronously, so getView on the next line already
        // returns its layout.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LearnFragment f = new LearnFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        View v = f.getView();
        assertTrue(texts(v).containsAll(List.of("三步修出通透的花", "用构图让照片更好看", "问 AI 一个好问题")));

        EditText search = (EditText) find(v, EditText.class, null);
        // The list is read straight after setText without idling the looper, so the fragment must
        // refilter synchronously on each text change.
        search.setText("构图");                       // title
        List<String> t = texts(v);
        assertEquals(List.of("用构图让照片更好看"), titles(v));
        search.setText("摄影");                       // category name: the whole category (a1, a3)
        assertEquals(2, titles(v).size());
        assertTrue(titles(v).contains("用构图让照片更好看"));
        search.setText("ai");                         // case ignored
        assertEquals(List.of("问 AI 一个好问题"), titles(v));
        // A blank query brings back the full list, so the chip checks below start unfiltered.
        search.setText("  ");

        tap(v, "修照片");
        // Picking a chip also shows that category's subtitle line, and only its own articles.
        assertTrue(texts(v).contains("调色 · 裁剪 · 美颜 · 修图技巧"));
        assertEquals(List.of("三步修出通透的花"), titles(v));
        tap(v, "书画");
        assertTrue(texts(v).contains("该分类下暂无内容"));
        tap(v, "摄影");
        tap(v, "听文章");                            // first card: a1
        // The button only starts an activity; the intent carries the article id and autoplay=true
        // for the detail screen.
        Intent i = shadowOf(host).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("a1", i.getStringExtra("id"));
        assertTrue(i.getBooleanExtra("autoplay", false));
    }

    @Test public void detailAutoplaysCategoryQueueAndRecordsVisit() {
        Activity d = Robolectric.buildActivity(ArticleDetailActivity.class, new Intent(app, ArticleDetailActivity.class)
                .putExtra("id", "a3").putExtra("autoplay", true)).setup().get();
        List<String> t = texts(d);
        assertTrue(t.containsAll(List.of("用构图让照片更好看", "摄影", "打开相机的九宫格线，把主体放在线的交点上，照片马上有了重点。", "暂停")));

        PlayerManager pm = PlayerManager.get();
        List<PlayerManager.AudioItem> q = pm.getQueue();
        // The queue is the category's articles that have audio, in list order, so a3 sits at index
        // 1.
        assertEquals(2, q.size());                   // camera articles with audio: a1, a3
        assertEquals("https://data.example/audio/a1.mp3", q.get(0).url);
        assertEquals(1, pm.getCurrentIndex());
        assertTrue(pm.isPlaying());
        // Playback goes through a started service whose intent carries a3's own URL, not the first
        // one in the queue.
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(PlayerManager.ACTION_PLAY, svc.getAction());
        assertEquals("https://data.example/audio/a3.mp3", svc.getStringExtra(PlayerManager.EXTRA_URL));

        // Pausing sends ACTION_PAUSE to the service and turns the button back into "听文章".
        tap(d, "暂停");
        assertFalse(pm.isPlaying());
        assertEquals(PlayerManager.ACTION_PAUSE, shadowOf(app).getNextStartedService().getAction());
        assertTrue(texts(d).contains("听文章"));

        // Opening the article alone records the visit, with its id and category key.
        List<VisitedStore.Visit> visits = VisitedStore.list(app);
        assertEquals(1, visits.size());
        assertEquals("a3", visits.get(0).id);
        assertEquals("camera", visits.get(0).category);

        // an article without audio offers no 听文章; an unknown id tells the user and closes
        d = Robolectric.buildActivity(ArticleDetailActivity.class, new Intent(app, ArticleDetailActivity.class).putExtra("id", "a4")).setup().get();
        assertFalse(texts(d).contains("听文章"));
        d = Robolectric.buildActivity(ArticleDetailActivity.class, new Intent(app, ArticleDetailActivity.class).putExtra("id", "zz")).setup().get();
        // For an unknown id the activity finishes itself after showing a toast.
        assertTrue(d.isFinishing());
        assertEquals("文章不存在或已下架", ShadowToast.getTextOfLatestToast());
    }

    @Test public void myStudyShowsEmptyStateThenTheVisitedArticle() {
        Activity m = Robolectric.buildActivity(MyStudyActivity.class).setup().get();
        // With an empty store the screen shows a count of 0 and the empty message.
        assertTrue(texts(m).containsAll(List.of("我已学习 0 篇内容", "还没有学习记录")));

        // Only setting up the detail activity records the visit; MyStudyActivity is built again so
        // it reads the store afresh.
        Robolectric.buildActivity(ArticleDetailActivity.class, new Intent(app, ArticleDetailActivity.class).putExtra("id", "a2")).setup();
        m = Robolectric.buildActivity(MyStudyActivity.class).setup().get();
        List<String> t = texts(m);
        assertTrue(t.containsAll(List.of("我已学习 1 篇内容", "三步修出通透的花")));
        assertFalse(t.contains("还没有学习记录"));
        tap(m, "三步修出通透的花");
        // Tapping a listed title opens its detail screen by id.
        assertEquals("a2", shadowOf(m).getNextStartedActivity().getStringExtra("id"));
    }

    @Test public void visitedStoreKeepsOneRowPerIdAndCountsDays() {
        // a1 is added twice with different titles to check that a revisit replaces the row instead
        // of adding a second one.
        VisitedStore.add(app, "a1", "旧标题", "camera");
        VisitedStore.add(app, "a2", "三步修出通透的花", "photo");
        VisitedStore.add(app, "a1", "逆光拍人像也能脸亮", "camera");
        List<VisitedStore.Visit> l = VisitedStore.list(app);
        assertEquals(2, l.size());
        assertEquals("逆光拍人像也能脸亮", l.get(0).title);   // revisit replaces the row and moves it first
        assertEquals(1, VisitedStore.distinctDays(app));

        // Opens the store's database file directly and moves a1's timestamp back one day
        // (86,400,000 ms). That makes two distinct days and puts a2 first, so list orders by
        // timestamp.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("yxm_visited.db").getPath(), null, 0);
        db.execSQL("UPDATE visited SET ts = ts - 86400000 WHERE id = 'a1'");
        db.close();
        assertEquals(2, VisitedStore.distinctDays(app));
        assertEquals("a2", VisitedStore.list(app).get(0).id);
    }
}
