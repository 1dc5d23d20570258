/*
 * Drives the course screens under Robolectric: the full course list leading to a course detail,
 * the detail's consult and buy buttons when no WeChat app is installed, an unknown course id, and
 * the study screen's lesson, certificate and empty-lesson cases. Each test resets statics and then
 * initialises the WeChat SDK, so it starts from the same state. Detail tests go through the list,
 * so the detail is built from the exact Intent the list started. Assertions read visible text
 * through texts() and check started activities and the latest toast.
 */
package com.evrerel.app;

import static com.evrerel.app.AppTestSupport.tap;
import static com.evrerel.app.AppTestSupport.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoursesTest {
    /**
     * The Robolectric application context, used for the SDK init, for every Intent built here and
     * for the preference written in the buy-mode test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After public void settle() throws Exception { AppTestSupport.settle(); }
    @Before public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        WeChatSDK.init(app); // as MainActivity does at launch; no WeChat app on this device
    }

    /**
     * Opens the list in "all" mode, taps a course title and builds the detail from the Intent the
     * list actually started; the class-name check fails early if the tap opened something else.
     */
    private Activity detailFromAllCourses() {
        DataRepo.init(app); // the home screen has loaded the data before "全部课程" is reachable
        Activity list = Robolectric.buildActivity(CoursesActivity.class, new Intent(app, CoursesActivity.class).putExtra("mode", "all")).setup().get();
        tap(list, "手机修图入门：Snapseed 从零学");
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CourseDetailActivity.class, next).setup().get();
    }

    @Test public void allCoursesOpenDetailInConsultMode() {
        Activity d = detailFromAllCourses();
        List<String> t = texts(d);
        assertTrue(t.contains("手机修图入门：Snapseed 从零学"));
        assertTrue(t.contains("¥99"));
        assertTrue(t.contains("3节课"));
        assertTrue(t.contains("第一章 认识 Snapseed"));
        assertTrue(t.contains("1. 安装与界面"));
        assertTrue(t.contains("3. 局部调整与蒙版"));
        // With no appMode preference stored the detail is in consult mode, so the buy button is
        // absent.
        assertFalse(t.contains("立即购买"));
        tap(d, "咨询"); // reaches WeChat customer service, which needs the WeChat app
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
    }

    @Test public void buyModeWithoutWeChatAsksToInstallIt() {
        // commit() writes synchronously, so the detail built next already reads "buy".
        app.getSharedPreferences("evrerel", Context.MODE_PRIVATE).edit().putString("appMode", "buy").commit();
        Activity d = detailFromAllCourses();
        // In buy mode the consult button is gone, the reverse of the default case.
        assertFalse(texts(d).contains("咨询"));
        tap(d, "立即购买");
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test public void unknownCourseTellsAndCloses() {
        // Id 999 is opened directly, without the list or DataRepo.init; the detail must toast and
        // finish during setup.
        Activity d = Robolectric.buildActivity(CourseDetailActivity.class, new Intent(app, CourseDetailActivity.class).putExtra("id", 999)).setup().get();
        assertTrue(d.isFinishing());
        assertEquals("课程不存在", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The course name comes in as an extra rather than being looked up, which is why an id with no
     * local data can still show it.
     */
    private Activity study(int id, String name) {
        return Robolectric.buildActivity(StudyActivity.class, new Intent(app, StudyActivity.class).putExtra("id", id).putExtra("courseName", name)).setup().get();
    }

    @Test public void studyLessonOpensItsVideo() {
        Activity s = study(101, "Snapseed 修图");
        // Lesson rows carry their number; the title extra drops the "2. " prefix, and the url
        // holds course id 101 and lesson 2.
        tap(s, "2. 一键美化与调整图片");
        Intent v = shadowOf(s).getNextStartedActivity();
        assertEquals(VideoPromptActivity.class.getName(), v.getComponent().getClassName());
        assertEquals("一键美化与调整图片", v.getStringExtra("title"));
        assertEquals("https://data.example/video/101-2.mp4", v.getStringExtra("url"));
    }

    @Test public void studyOpensCertificateWithCourseName() {
        Activity s = study(101, "Snapseed 修图");
        tap(s, "领取结业证书");
        Intent c = shadowOf(s).getNextStartedActivity();
        assertEquals(CertificateActivity.class.getName(), c.getComponent().getClassName());
        assertEquals("Snapseed 修图", c.getStringExtra("courseName"));
    }

    @Test public void studyOfCourseMissingLocallyShowsNameAndNoLessons() {
        // Id 555 has no local lessons, so a placeholder message takes the list's place while the
        // passed name is still shown.
        List<String> t = texts(study(555, "线上新课"));
        assertTrue(t.contains("线上新课"));
        assertTrue(t.contains("暂无课时，请稍后再来"));
    }
}
