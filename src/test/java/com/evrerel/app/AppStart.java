/*
 * Runs a full MainActivity start inside a JVM test. The backend stub starts before the activity,
 * so the requests made at start-up find it. The main looper is then pumped many times so
 * background work can post back. Finally the decor view is walked for its texts and drawn
 * off-screen into a PNG.
 */
package com.evrerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrerel.stubs.BackendStub;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the backend stand-in, launches MainActivity under Robolectric,
 * lets the start-up work settle, prints the visible texts and writes target/screen.png.
 * Its name does not end in Test, so `mvn test` skips it; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test public void start() throws Exception {
        BackendStub.start();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // There are 60 rounds, each of which idles the looper and then sleeps 50 ms, about 3 s in
        // all. This lets worker threads finish and their posts run.
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        View decor = a.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        texts(decor, sb);
        System.out.println("== 屏幕文字 ==\n" + sb);
        // 720×1280 px matches the configured 360×640 dp at xhdpi, which is density 2.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bm = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bm));
        File out = new File("target/screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) { bm.compress(Bitmap.CompressFormat.PNG, 100, os); }
        System.out.println("== 截图 == " + out.getAbsolutePath());
    }

    private static void texts(View v, StringBuilder sb) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so the hidden mini
        // bar adds nothing.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts, such as the mini bar's labels before a track loads, are left out of the
        // printout.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
