/*
 * Checks CertificateActivity's theme pager, name editing and saving to the gallery. The
 * certificate is built for a course name and laid out in setUp. Its parts are reached by their
 * place in the view tree: the top bar holds the page hint and swatch row, the pager is the root's
 * second child, and the dots come after it. Swipes are synthetic touch sequences sent to the
 * pager. The name edit goes through an AlertDialog and is stored as "nickName" in the "evrerel"
 * preferences, where a later activity reads it back.
 */
package com.evrerel.app;

import static com.evrerel.app.AppTestSupport.tap;
import static com.evrerel.app.AppTestSupport.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CertificateActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity cert;

    @After public void settle() throws Exception { AppTestSupport.settle(); }
    @Before public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        cert = Robolectric.buildActivity(CertificateActivity.class, new Intent(app, CertificateActivity.class).putExtra("courseName", "Snapseed 修图")).setup().get();
        // Idling runs work posted during setup, so the pager has its width and starting page
        // before the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The screen's root: top bar (back, [hint, swatch row]), pager, dot row, save button.
    private ViewGroup root() { return (ViewGroup) ((ViewGroup) cert.findViewById(android.R.id.content)).getChildAt(0); }
    /**
     * The top bar's second child holds the hint text (child 0) and the swatch row (child 1).
     */
    private ViewGroup top() { return (ViewGroup) ((ViewGroup) root().getChildAt(0)).getChildAt(1); }
    private String hint() { return ((TextView) top().getChildAt(0)).getText().toString(); }
    private View swatch(int i) { return ((ViewGroup) top().getChildAt(1)).getChildAt(i); }
    private View dot(int i) { return ((ViewGroup) root().getChildAt(2)).getChildAt(i); }

    /** A finger drag across the pager by dx pixels (negative: towards the next page). */
    private void swipe(float dx) {
        View p = root().getChildAt(1);
        long t = SystemClock.uptimeMillis();
        // Drags horizontally, starting at mid-width and a third of the way down.
        float x = p.getWidth() / 2f, y = p.getHeight() / 3f;
        p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves spread evenly over dx, 16 ms apart, then the finger lifts at 100 ms.
        for (int i = 1; i <= 5; i++) p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        p.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void sixThemesBySwipeDotAndSwatchStayInRange() {
        assertTrue(texts(cert).contains("「Snapseed 修图」"));
        assertEquals("1/6  金色款", hint());
        // A width above zero shows the pager has been laid out, so half or a tenth of it is a real
        // drag.
        float w = root().getChildAt(1).getWidth();
        assertTrue(w > 0);
        swipe(w / 2);                       // back from the first page: stays there
        assertEquals("1/6  金色款", hint());
        swipe(-w / 2);
        assertEquals("2/6  紫色款", hint());
        // A drag of a tenth of the width is too short to turn the page.
        swipe(-w / 10);                     // a short drag springs back
        assertEquals("2/6  紫色款", hint());
        swatch(5).performClick();
        assertEquals("6/6  简洁款", hint());
        swipe(-w / 2);                      // past the last page: stays there
        assertEquals("6/6  简洁款", hint());
        dot(2).performClick();
        assertEquals("3/6  蓝色款", hint());
    }

    @Test public void cardTallerThanPagerScrolls() {
        View pager = root().getChildAt(1);
        // Looks for the first ScrollView inside the pager's first child; the card is taller than
        // the pager, so it must be able to scroll down.
        android.widget.ScrollView sv = (android.widget.ScrollView) ArticlesTest.find(((ViewGroup) pager).getChildAt(0), android.widget.ScrollView.class, null);
        assertTrue(sv.getChildAt(0).getHeight() > pager.getHeight());
        assertTrue(sv.getHeight() < pager.getHeight());
        assertTrue(sv.canScrollVertically(1));
    }

    private void rename(String input) {
        // Taps whichever name is shown at the time, since a rename changes the tapped text.
        tap(cert, texts(cert).contains("李奶奶") ? "李奶奶" : "王芳");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(input);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void nameEditIgnoresBlankAndIsKept() {
        // Theme 4 is picked first to check that a rename keeps the chosen page.
        swatch(3).performClick();
        // A blank entry keeps the old name and stores nothing.
        rename("   ");
        assertTrue(texts(cert).contains("李奶奶"));
        assertNull(app.getSharedPreferences("evrerel", Context.MODE_PRIVATE).getString("nickName", null));
        // The input is trimmed before it is shown and stored.
        rename(" 王芳 ");
        assertFalse(texts(cert).contains("李奶奶"));
        assertTrue(texts(cert).contains("王芳"));
        assertEquals("4/6  绿色款", hint());
        assertEquals("王芳", app.getSharedPreferences("evrerel", Context.MODE_PRIVATE).getString("nickName", null));
        // An activity started without extras still shows the stored name.
        Activity again = Robolectric.buildActivity(CertificateActivity.class).setup().get();
        assertTrue(texts(again).contains("王芳"));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a real JPEG, not the legacy shadow's description
    @Test public void saveWritesJpegThroughMediaStore() {
        ShadowContentResolver cr = shadowOf(cert.getContentResolver());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Without a provider, Robolectric answers the first insert with <uri>/1.
        cr.registerOutputStream(android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), out);
        tap(cert, "保存证书到相册");
        assertEquals("证书已保存到相册", ShadowToast.getTextOfLatestToast());
        // There is exactly one insert, and it declares a JPEG MIME type.
        assertEquals(1, cr.getInsertStatements().size());
        assertEquals("image/jpeg", cr.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        byte[] b = out.toByteArray();
        assertTrue(b.length > 1000);
        // A JPEG starts with the SOI marker 0xFF 0xD8, so these bytes show real encoded image
        // data.
        assertEquals((byte) 0xFF, b[0]);
        assertEquals((byte) 0xD8, b[1]);
    }
}
