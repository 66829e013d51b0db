package com.norrador.smartervegas_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLooper;

/** What the app's tests share: waiting for server answers on the main looper, and a clean slate after a test. */
public final class TestUtil {

    private TestUtil() { }

    /** A GPS fix at this place, taken now (its clock times set, as LocationManager's update intervals compare them). */
    public static android.location.Location gpsFix(double lat, double lng) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Idles the main looper (delayed posts come due too) in real time until done holds or ms have passed. */
    public static boolean idleUntil(BooleanSupplier done, long ms) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // 15000 ms becomes 15_000_000_000 ns, which fits easily in a long.
        long end = System.nanoTime() + ms * 1_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            // Each pass moves the looper clock 100 ms but sleeps only 20 ms, so delayed posts come
            // due sooner than in real time while background threads still get time to post
            // answers.
            main.idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // Runs what is left on the looper, then checks again, since done may have become true
        // during this idle.
        main.idle();
        return done.getAsBoolean();
    }

    /** The app's own login (UserManager2.login2), as the splash runs it, to its end. */
    public static void login() {
        // A one-element array, so the lambda can set it.
        boolean[] done = {false};
        UserManager2.login2(() -> done[0] = true);
        assertTrue(idleUntil(() -> done[0], 15000));
    }

    /** Registers an e-mail account through the app's own call, then logs in again as the sign-in screen does. */
    public static String signInByEmail(String email) {
        login();
        boolean[] ok = {false};
        Api.getService().registerEmail(email, "secret12", () -> ok[0] = true, null);
        assertTrue(idleUntil(() -> ok[0], 10000));
        UserManager2.removeAccessToken2();
        login();
        return UserManager2.getAccessToken2().getIdentity();
    }

    /** Signs in as the phone screens do: SMS code (read from the server), verification, then login with the phone token. */
    public static String signInByPhone(stubserver.StubServer server, String phone) {
        boolean[] done = {false};
        Api.getService().registerPhone(phone, () -> done[0] = true, null);
        assertTrue(idleUntil(() -> done[0], 10000));
        // Reset before reuse, or the next wait would end at once.
        done[0] = false;
        // The code is read only after registerPhone has answered, so the server has sent it.
        Api.getService().verifyPhone(phone, server.lastCode(phone), () -> done[0] = true, null);
        assertTrue(idleUntil(() -> done[0], 10000));
        // Drops the stored token so the next login does not reuse it; the identity returned is
        // that of the token this login stores.
        UserManager2.removeAccessToken2();
        login();
        return UserManager2.getAccessToken2().getIdentity();
    }

    /** The next activity of this class that the activity starts within ms (others it starts meanwhile are skipped). */
    public static Intent started(Activity activity, Class<?> screen, long ms) {
        Intent[] found = {null};
        idleUntil(() -> {
            // Each call takes one intent off the queue, so skipped intents are gone for later
            // calls; intents after the match stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // Intents without a component never match.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        }, ms);
        assertTrue(screen.getSimpleName() + " not started", found[0] != null);
        return found[0];
    }

    /** The first TextView under v whose text is exactly text, or null. */
    public static View withText(View v, String text) {
        // Exact, case-sensitive match, searched depth first, with a view checked before its
        // children.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A field's value, declared in the object's class or a superclass (the stand-ins keep their state in fields). */
    public static Object field(Object o, String name) {
        // getDeclaredField sees only the class's own fields, hence the walk upward; a subclass
        // field hides a superclass field of the same name.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // declared further up
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Another person's phone on the server, through the server's own endpoints: it signs in with the phone number, shares
     * a position and, if contactIdentity is given, asks that user for friendship. The app's contact list is the user's
     * Facebook friends, which no build reaches: the friend is put in the app's ContactManager as that list would put it.
     * Returns the friend's access token.
     */
    public static String friendDevice(stubserver.StubServer server, String name, String phone, double lat, double lng, String contactIdentity) {
        // phone and contactIdentity go into the JSON unescaped, so they must hold no quote or
        // backslash.
        String anon = call(server, null, "register/anonymous", "{}").getAsJsonObject().get("anonymousToken").getAsString();
        String token = call(server, null, "token", "{\"type\":\"anonymous\",\"token\":\"" + anon + "\"}").getAsJsonObject().get("value").getAsString();
        call(server, token, "register/phone", "{\"phone\":\"" + phone + "\"}");
        String verified = call(server, token, "verify/phone", "{\"phone\":\"" + phone + "\",\"code\":\"" + server.lastCode(phone) + "\"}").getAsJsonObject().get("phoneToken").getAsString();
        // The token from the phone verification replaces the anonymous one for all later calls.
        token = call(server, null, "token", "{\"type\":\"phone\",\"token\":\"" + verified + "\"}").getAsJsonObject().get("value").getAsString();
        call(server, token, "location", "{\"lat\":" + lat + ",\"lng\":" + lng + "}");
        if (contactIdentity != null) call(server, token, "contacts/request", "{\"contactIdentity\":\"" + contactIdentity + "\"}");
        com.norrador.smartervegas_android.framework.models.SVUser friend = new com.norrador.smartervegas_android.framework.models.SVUser();
        friend.setIdentity("phone::" + phone);
        friend.setType("phone");
        friend.setPhone(phone);
        friend.setName(name);
        com.norrador.smartervegas_android.framework.managers.ContactManager.getInstance().getContactsMeta().put(friend.getIdentity(), friend);
        return token;
    }

    /** A POST to v2/users/PATH as another device would send it (token null: no Authorization header); its answer. */
    public static com.google.gson.JsonElement call(stubserver.StubServer server, String token, String path, String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + "/v2/users/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "X-SV-Token2 " + token);
            c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // Any status other than 200 throws, including other 2xx codes.
            if (c.getResponseCode() != 200) throw new IllegalStateException(path + " answered " + c.getResponseCode());
            return com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(c.getInputStream()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric gives each test a new application, files and database folder, but keeps static fields: the app's
     * singletons that hold the last application's context, database or session are cleared (call it in @After).
     */
    public static void resetStatics() {
        // Waits first so that no late answer reaches the singletons after they are cleared below.
        awaitCalls();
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
                // Each listed field must be static and of a reference type, or set throws and the
                // test fails.
                field.set(null, null);
            }
            // local receivers of the last test's screens (e.g. the unlock monitor) would take this test's broadcasts
            Field local = Class.forName("androidx.localbroadcastmanager.content.LocalBroadcastManager").getDeclaredField("mInstance");
            local.setAccessible(true);
            // With mInstance null, the next getInstance makes a new manager for the new
            // application.
            local.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until the app's HTTP calls and background tasks have answered (up to 10 s), so that no
     *  answer of this test reaches the next test's app. */
    public static void awaitCalls() {
        try {
            Class<?> service = Class.forName("com.norrador.smartervegas_android.framework.serverapi.httpengines.RetrofitService");
            Field instance = service.getDeclaredField("instance");
            instance.setAccessible(true);
            // No service was made in this test, so there is nothing to wait for.
            if (instance.get(null) == null) return;
            Object api = service.getField("api").get(instance.get(null));
            java.lang.reflect.InvocationHandler handler = java.lang.reflect.Proxy.getInvocationHandler(api);
            // this$0 is the handler's enclosing Retrofit instance, the only way shown here to
            // reach its OkHttp dispatcher.
            Field retrofit = handler.getClass().getDeclaredField("this$0");
            retrofit.setAccessible(true);
            okhttp3.Dispatcher calls = ((okhttp3.OkHttpClient) ((retrofit2.Retrofit) retrofit.get(handler)).callFactory()).dispatcher();
            // getActiveCount counts only running tasks, not queued ones.
            java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor)
                    com.norrador.smartervegas_android.framework.serverapi.Api.executorService;
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Ends only after five checks in a row, each about 20 ms apart, with no running or
            // queued call and no active task; any busy check starts the count over, since an
            // answer idled onto the main looper may start another call. The limit of 500 passes is
            // about 10 s of sleeps.
            for (int quiet = 0, i = 0; quiet < 5 && i < 500; i++) {
                main.idle();
                Thread.sleep(20);
                quiet = calls.runningCallsCount() + calls.queuedCallsCount() + tasks.getActiveCount() == 0 ? quiet + 1 : 0;
            }
            main.idle();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
