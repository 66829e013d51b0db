package com.norrador.smartervegas_android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;

/** What the app's tests share: waiting for server answers on the main looper, and a clean slate after a test. */
public final class TestUtil {

    private TestUtil() { }

    /** Idles the main looper (delayed posts come due too) in real time until done holds or ms have passed. */
    public static boolean idleUntil(BooleanSupplier done, long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + ms * 1_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            main.idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        main.idle();
        return done.getAsBoolean();
    }

    /**
     * Robolectric gives each test a new application, files and database folder, but keeps static fields: the app's
     * singletons that hold the last application's context, database or session are cleared (call it in @After).
     */
    public static void resetStatics() {
        String p = "com.norrador.smartervegas_android.";
        String[][] fields = {
                {"framework.managers.SmarterVegasDbHelper", "helper"}, {"framework.serverapi.DataLoader", "instance"},
                {"framework.managers.GeofenceManager", "helper"}, {"framework.managers.GeoRegionsForegroundManager", "helper"},
                {"framework.managers.ParameterManager", "helper"}, {"common.Logger", "instance"},
                {"framework.managers.ContactManager", "instance"}, {"framework.managers.UserManager2", "offerCount"},
                {"framework.managers.UserManager2", "blockHashes"}, {"framework.managers.UserManager2", "partials"},
                {"framework.models.Hotel", "cachedItemsForList"}, {"framework.models.Show", "cachedItemsForList"},
                {"framework.models.Show", "cachedItemsForListSortedDefault"}, {"framework.models.Show", "cachedItemsForListSortedName"},
        };
        try {
            for (String[] f : fields) {
                Field field = Class.forName(p + f[0]).getDeclaredField(f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
