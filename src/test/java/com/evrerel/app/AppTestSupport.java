package com.evrerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: the app keeps process-wide statics, which Robolectric does not reset between tests. */
public final class AppTestSupport {
    private AppTestSupport() {}

    /** Puts DataRepo, AppConfig and PlayerManager back to their state before the app's first start. */
    public static void resetStatics() throws Exception {
        for (String f : new String[]{"courses", "articles", "replays", "livePlans", "banners", "products"}) set(DataRepo.class, f, null);
        set(DataRepo.class, "fetching", false);
        set(DataRepo.class, "fetchedOnce", false);
        ((List<?>) get(DataRepo.class, "listeners")).clear();
        set(AppConfig.class, "loaded", false);
        set(PlayerManager.class, "inst", null);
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
