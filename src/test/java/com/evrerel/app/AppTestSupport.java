package com.evrerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helpers: the app keeps process-wide statics, which Robolectric does not reset between tests. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Puts DataRepo, AppConfig and PlayerManager back to their state before the app's first start. */
    public static void resetStatics() throws Exception {
        ((List<?>) get(DataRepo.class, "listeners")).clear();
        for (String f : new String[]{"courses", "articles", "replays", "livePlans", "banners", "products"}) set(DataRepo.class, f, null);
        set(DataRepo.class, "fetching", false);
        set(DataRepo.class, "fetchedOnce", false);
        set(AppConfig.class, "loaded", false);
        set(PlayerManager.class, "inst", null);
    }

    /**
     * Lets every thread still running the app's code end and runs what it posts to the main looper,
     * until neither is left (at most 15 s): a test calls it last, so no late post lands in the next
     * test, where Robolectric may run it before any @Before.
     */
    public static void settle() throws InterruptedException {
        waitFor(() -> !appThreadRunning() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Whether a thread other than this one runs the app's code or has not yet begun to (threads the app starts keep default names). */
    private static boolean appThreadRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            if (e.getKey().getName().matches("Thread-\\d+")) return true;
            for (StackTraceElement f : e.getValue()) if (f.getClassName().startsWith("com.evrerel.app.")) return true;
        }
        return false;
    }

    /** Runs the main looper until the condition holds (background HTTP work posts back to it), at most 15 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 15 s");
            Thread.sleep(50);
        }
    }

    /** The texts of every TextView in the tree, in layout order. */
    public static List<String> texts(View v) { return texts(v, new ArrayList<>()); }
    public static List<String> texts(Activity a) { return texts(a.getWindow().getDecorView()); }
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** The shown views with this text (or content description), in layout order. */
    public static List<View> all(View v, String text) { return all(v, text, new ArrayList<>()); }
    private static List<View> all(View v, String text, List<View> out) {
        if (v.isShown() && (v instanceof TextView && text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(v.getContentDescription())))) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), text, out);
        return out;
    }

    /** The first shown view with this text (or content description), else null. */
    public static View find(View root, String text) {
        List<View> l = all(root, text);
        return l.isEmpty() ? null : l.get(0);
    }
    public static View find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    /** The view itself or its nearest clickable parent, else null. */
    private static View clickable(View v) {
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /** Taps the view as a finger does: the nearest clickable view takes the click; then the main looper runs. */
    public static void tap(View v) {
        View c = clickable(v);
        if (c == null) throw new AssertionError("nothing to tap around " + v);
        c.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first shown view with this text that takes a click (itself or its nearest clickable parent). */
    public static void tap(View root, String text) {
        for (View v : all(root, text)) if (clickable(v) != null) { tap(v); return; }
        throw new AssertionError("nothing to tap: " + text);
    }
    public static void tap(Activity a, String text) { tap(a.getWindow().getDecorView(), text); }

    public static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
