package com.norrador.smartervegas_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.firebase.messaging.RemoteMessage;
import com.norrador.smartervegas_android.framework.receiver.BootBroadcastReceiver;
import com.norrador.smartervegas_android.framework.receiver.GeofenceBroadcastReceiver;
import com.norrador.smartervegas_android.framework.services.SmartervegasFirebaseMessagingService;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import stubserver.ServerTestRunner;

/**
 * Starts the app under Robolectric against the replacement server (stubs/server) and plays the device's part:
 * boots the manifest's launcher, follows every activity the app starts (handing results back), keeps idling the
 * main looper so server answers arrive, prints each new screen and writes a PNG of it (target/screens/).
 * It reads typed commands, one a line, from the file named by the first argument, or from stdin:
 * <pre>
 *   tap ID|TEXT            tap a view by id name, or by its text (dialog buttons too)
 *   type ID TEXT           type text into a field
 *   copy ID | paste ID     copy a view's text | type the copied text into a field
 *   row ID N               tap row N of a list (ListView, RecyclerView) or show page N of a ViewPager
 *   back                   press back
 *   wait MS                let MS milliseconds of real time pass
 *   print | png FILE       print the screen | save a PNG of it
 *   push KEY=VALUE ...     deliver a push message with this data to the app's messaging service
 *   notification           tap the newest notification
 *   location LAT LNG       a location fix
 *   geofence enter|exit ID a geofence transition
 *   permission grant|deny  answer the last permission request
 *   boot                   BOOT_COMPLETED
 *   jobs                   run each scheduled job (JobScheduler) once, as the system does when it is due
 *   background|foreground  the user leaves the app (home) or comes back: the process counts as background/foreground
 *   start CLASS KEY=VALUE  start an activity by an intent with extras (KEY:int=1, KEY:bool=true, KEY:double=1.5)
 *   bank card LAST4        the billing stand-in gives the signed-in account a card (charges stay declined)
 *   launch                 the user closes the app and taps its icon again (a new launch)
 *   config PATH=JSON       the server's operator changes config/android (e.g. rateUs.useNewRateUs=true)
 *   friend NAME PHONE LAT LNG  another person's phone signs in, shares LAT LNG and asks the signed-in user for
 *                          friendship; the app's contact list (Facebook friends, unreachable here) gets NAME
 *   mission ID KEY=VALUE   the server's operator changes a mission (e.g. status=paused)
 * </pre>
 * Run: see README (java -cp ... com.norrador.smartervegas_android.LaunchApp [script]); not a *Test, so mvn test skips it.
 */
@RunWith(ServerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    public static void main(String[] args) {
        // A value given on the command line wins. Otherwise Robolectric instruments the Android
        // jars itself.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // Passed as a system property because JUnit creates the instance. "-" means stdin.
        System.setProperty("launch.script", args.length > 0 ? args[0] : "-");
        Result r = new JUnitCore().run(LaunchApp.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * One entry of the simulated back stack. requestCode is -1 for a screen not started for a
     * result.
     */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
    }

    /**
     * The last element is the top screen. Once it is empty the script loop and settle stop.
     */
    private final List<Screen> stack = new ArrayList<>();
    private int shots;
    private boolean away;
    private String clip = "";
    private android.widget.Toast lastToast;
    private Application app;
    /**
     * One controller per service class, so repeated starts reach the same instance until it is
     * stopped.
     */
    private final java.util.Map<String, ServiceController<?>> services = new java.util.HashMap<>();

    @Test
    public void launch() throws Exception {
        System.out.println("replacement server: " + ServerTestRunner.server().getBaseUrl());
        // Every media source reports a 300 ms length, so anything the app plays can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);   // a normal permission: granted at install
        String script = System.getProperty("launch.script", "-");
        try (BufferedReader in = new BufferedReader("-".equals(script)
                ? new InputStreamReader(System.in) : new FileReader(script))) {
            // Starts the launcher activity as the home screen would, with no request code.
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
            // Gives the first screen 4 s for its server calls before the first command.
            settle(4000);
            for (String line; (line = in.readLine()) != null && !stack.isEmpty(); ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    run(line);
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
                // After each command, 1.5 s of real time passes so answers arrive and started
                // screens are followed.
                settle(1500);
            }
        }
    }

    private void run(String line) throws Exception {
        // At most three words, so the third keeps its spaces: "type note hello world" gives "hello
        // world".
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            // tap takes the whole rest of the line, so a text with spaces can be matched.
            case "tap": tap(line.substring(4).trim()); break;
            case "type": ((EditText) find(arg)).setText(w.length > 2 ? w[2] : ""); break;
            case "copy": clip = ((TextView) find(arg)).getText().toString(); break;
            case "paste": ((EditText) find(arg)).setText(clip); break;
            case "bank": bank(arg, w.length > 2 ? w[2] : ""); break;
            case "friend": friend(line.substring(6).trim().split("\\s+")); break;
            case "mission": ServerTestRunner.server().mission(arg).addProperty(w[2].split("=")[0], w[2].split("=")[1]); break;
            case "row": row(find(arg), Integer.parseInt(w[2])); break;
            // If the activity finishes on back, settle sees it finishing and pops it.
            case "back": top().onBackPressed(); break;
            case "wait": settle(Long.parseLong(arg)); break;
            case "print": print(); break;
            case "png": png(arg); break;
            case "push": push(line.substring(4).trim().split("\\s+")); break;
            case "notification": notification(); break;
            case "location": location(Double.parseDouble(arg), Double.parseDouble(w[2])); break;
            case "geofence": geofence(arg, w[2]); break;
            case "permission": permission("grant".equals(arg)); break;
            // Delivered by calling the receiver directly, not through the system.
            case "boot": new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            case "jobs": jobs(); break;
            case "background": away(true); break;
            case "foreground": away(false); break;
            case "start": start(line.substring(5).trim().split("\\s+")); break;
            case "launch": relaunch(); break;
            case "config": config(arg); break;
            default: System.out.println("! unknown command: " + w[0]);
        }
    }

    // ---------------------------------------------------------------- activities

    private Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    private void open(Intent intent, int requestCode) throws Exception {
        if (away) away(false);   // a screen opened from outside (a notification tap) brings the app back
        // Only classes of this process can be built, so the component must name one of the app's
        // activities.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            // Any launch mode other than standard is treated as singleTop here.
            boolean singleTop = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != 0;
            // An instance is reused when it is on top and singleTop, or anywhere in the stack with
            // FLAG_ACTIVITY_CLEAR_TOP. Screens above it are destroyed.
            if (s.controller.get().getClass() == cls && (i == stack.size() - 1 && singleTop
                    || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
                while (stack.size() > i + 1) stack.remove(stack.size() - 1).controller.pause().stop().destroy();
                // onNewIntent arrives between pause and resume, as on a device.
                s.controller.pause().newIntent(intent).resume();
                System.out.println("=== new intent: " + cls.getSimpleName());
                print();
                return;
            }
        }
        // A screen below that is already finishing is not stopped here; finishTop destroys it
        // later.
        if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).controller.pause().stop();
        Screen s = new Screen();
        s.intent = intent;
        s.requestCode = requestCode;
        stack.add(s);
        s.controller = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
        // A device lays the new window out as it resumes, before the server answers that come in later; Robolectric
        // would run the answers that reached the looper during the (slow) lifecycle first, at visible().
        Activity a = s.controller.get();
        // A theme with windowNoDisplay has no window to show, so it is not laid out.
        android.content.res.TypedArray style = a.obtainStyledAttributes(new int[] {android.R.attr.windowNoDisplay});
        boolean shown = !a.isFinishing() && !style.getBoolean(0, false);   // a screen with a window to show
        style.recycle();
        if (shown) layOut(a.getWindow().getDecorView(), false);
        s.controller.visible().topActivityResumed(true);
        // Views reset themselves as the window attaches (a DrawerLayout forgets it was laid out); the device's first
        // frame lays the whole tree out again.
        if (shown) layOut(a.getWindow().getDecorView(), true);
        System.out.println("=== screen: " + cls.getSimpleName());
        print();
    }

    /** Measures and lays the window out at the screen's size; all: every view, not only those asking for it. */
    private void layOut(View v, boolean all) {
        if (all) forceLayout(v);
        android.util.DisplayMetrics dm = app.getResources().getDisplayMetrics();
        v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, dm.widthPixels, dm.heightPixels);
    }

    /**
     * Marks every view so the next measure and layout reach all of them.
     */
    private static void forceLayout(View v) {
        v.forceLayout();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) forceLayout(((ViewGroup) v).getChildAt(i));
    }

    /** Idles the main looper in real time; follows started and finished activities meanwhile. */
    private void settle(long realMs) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Counted in real time because the replacement server answers from other threads.
        long end = System.nanoTime() + realMs * 1_000_000L;
        while (System.nanoTime() < end && !stack.isEmpty()) {
            // Each round moves the looper clock by 100 ms, so posted delays and timers fire.
            // Looper time therefore runs ahead of real time.
            main.idleFor(Duration.ofMillis(100));
            services();
            // One started activity is followed per round; further ones are picked up in later
            // rounds.
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            // Implicit intents and intents for other packages are printed, not opened.
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next.intent, next.requestCode);
            } else if (next != null) {
                System.out.println("--- intent for another app: " + next.intent);
            } else if (top().isFinishing()) {
                finishTop();
            } else {
                Thread.sleep(20);
            }
        }
        // Only the latest toast is compared, so of several toasts in one settle only the last is
        // printed.
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();   // toasts are printed as shown
        if (toast != null && toast != lastToast) System.out.println("--- toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        lastToast = toast;
        // Drawn after every settle so animations that advance only while drawn can end.
        if (!stack.isEmpty()) draw();
    }

    /** Runs the services the app starts (e.g. LocationService, which takes the map's location fixes) and stops. */
    private void services() throws Exception {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // Services of other packages, or with no component, are dropped.
            if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName())) continue;
            String cls = i.getComponent().getClassName();
            if (!services.containsKey(cls)) {
                services.put(cls, Robolectric.buildService(Class.forName(cls).asSubclass(android.app.Service.class), i).create());
            }
            services.get(cls).withIntent(i).startCommand(0, services.size());
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stopped service is destroyed and forgotten, so a later start creates a fresh one.
            ServiceController<?> s = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
            if (s != null) s.destroy();
        }
    }

    /** Draws the top screen once: animations that advance only while drawn (a drawer opening) then finish. */
    private void draw() {
        View root = top().getWindow().getDecorView();
        // At least 1x1, because a bitmap cannot be 0 wide before layout.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    private void finishTop() throws Exception {
        Screen done = stack.remove(stack.size() - 1);
        Activity a = done.controller.get();
        ShadowActivity sa = shadowOf(a);
        done.controller.pause().stop().destroy();
        System.out.println("=== finished: " + a.getClass().getSimpleName() + " (result " + sa.getResultCode() + ")");
        if (stack.isEmpty()) return;
        Screen below = stack.get(stack.size() - 1);
        // Only a screen started for a result (requestCode ≥ 0) hands its result to the one below.
        if (done.requestCode >= 0) {
            shadowOf(below.controller.get()).receiveResult(done.intent, sa.getResultCode(), sa.getResultIntent());
        }
        // A screen below that finished itself in onActivityResult is not resumed; the next settle
        // round pops it.
        if (!below.controller.get().isFinishing()) {
            below.controller.restart().resume();
            System.out.println("=== back to: " + below.controller.get().getClass().getSimpleName());
            print();
        }
    }

    /** The user closes the app (its screens go) and taps its icon again: a new launch. */
    private void relaunch() throws Exception {
        // Only the top screen is running; the others were stopped when covered.
        stack.get(stack.size() - 1).controller.pause().stop();
        // Dialogs from the old launch would otherwise stay among roots() and be matched by tap and
        // print.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).controller.destroy();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
    }

    /** The server's operator changes config/android, PATH=JSON (e.g. rateUs.minLaunches=3); the app reads it at launch. */
    private void config(String assignment) {
        // Splits at the first "=" only, so the JSON may contain "=". "rateUs.minLaunches=3" sets
        // the number 3 under rateUs. Each object on the path must already exist.
        String[] kv = assignment.split("=", 2), path = kv[0].split("\\.");
        com.google.gson.JsonObject o = ServerTestRunner.server().config();
        for (int i = 0; i < path.length - 1; i++) o = o.getAsJsonObject(path[i]);
        o.add(path[path.length - 1], com.google.gson.JsonParser.parseString(kv[1]));
    }

    private void start(String[] words) throws Exception {
        // A bare name is looked up in ui.activities. A dotted name is taken as the full class
        // name.
        String cls = words[0].contains(".") ? words[0] : app.getPackageName() + ".ui.activities." + words[0];
        Intent intent = new Intent().setComponent(new ComponentName(app.getPackageName(), cls));
        for (int i = 1; i < words.length; i++) {
            String[] kv = words[i].split("=", 2);
            String[] key = kv[0].split(":");
            String type = key.length > 1 ? key[1] : "";
            // A key with no type suffix gives a String extra.
            if (type.equals("int")) intent.putExtra(key[0], Integer.parseInt(kv[1]));
            else if (type.equals("bool")) intent.putExtra(key[0], Boolean.parseBoolean(kv[1]));
            else if (type.equals("double")) intent.putExtra(key[0], Double.parseDouble(kv[1]));
            else intent.putExtra(key[0], kv[1]);
        }
        open(intent, -1);
    }

    // ---------------------------------------------------------------- views

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // Each showing dialog goes to the front, so find, tap and png prefer a dialog over the
        // screen behind it.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) roots.add(0, d.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // Falls back to framework ids, such as the buttons of an AlertDialog.
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        for (View root : roots()) {
            View v = findVisible(root, id);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view " + name + " on the screen");
    }

    private static View findVisible(View v, int id) {
        // A view is found only if it and all its ancestors are VISIBLE.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findVisible(g.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // The text match ignores case and surrounding spaces.
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tap(String what) {
        View v = null;
        try {
            v = find(what);
        } catch (IllegalArgumentException e) {
            // Text is tried only when the name is not a visible id. The first root with a match
            // wins.
            for (View root : roots()) if (v == null) v = findText(root, what);
        }
        if (v == null) throw new IllegalArgumentException("nothing to tap: " + what);
        // Climbs to the nearest clickable ancestor, such as a label inside a clickable container.
        // It stops at a list's row so the list can handle the item click.
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {   // a row whose adapter wires no click of its own
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
    }

    private void row(View v, int n) {
        // Follows first children through wrapper layouts until a list, RecyclerView or ViewPager
        // is reached.
        while (v instanceof ViewGroup && !(v instanceof AdapterView || v instanceof RecyclerView || v instanceof ViewPager)
                && ((ViewGroup) v).getChildCount() > 0) {
            v = ((ViewGroup) v).getChildAt(0);   // a wrapper such as StickyListHeadersListView
        }
        if (v instanceof ViewPager) {
            ((ViewPager) v).setCurrentItem(n);
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            if (n < list.getFirstVisiblePosition() || n > list.getLastVisiblePosition()) {
                list.setSelection(n);   // scrolls row n on screen; the next frame lays it out
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Children of an AdapterView are only the visible rows, so the index is relative to
            // the first visible position.
            View row = list.getChildAt(n - list.getFirstVisiblePosition());   // the list's own row, as on screen
            // A list with an item listener gets the click. Otherwise the first view in the row
            // that has its own listener does.
            View clickable = list.getOnItemClickListener() == null ? withClickListener(row) : null;
            if (clickable != null) clickable.performClick();   // rows whose adapter wires the click itself
            else list.performItemClick(row, n, list.getItemIdAtPosition(n));
        } else {
            RecyclerView rv = (RecyclerView) v;
            rv.scrollToPosition(n);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the next frame lays it out
            // findViewHolderForAdapterPosition gives null when row n is still not laid out. The
            // resulting exception is printed as the command's failure.
            View item = rv.findViewHolderForAdapterPosition(n).itemView, clickable = withClickListener(item);
            (clickable != null ? clickable : item).performClick();   // rows whose adapter wires the click on a child
        }
    }

    private static View withClickListener(View v) {
        // Depth first, checking the view itself before its children.
        if (v.hasOnClickListeners()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withClickListener(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void print() {
        System.out.println("--- " + top().getClass().getSimpleName());
        for (View root : roots()) dump(root, "  ");
        if (top() instanceof androidx.fragment.app.FragmentActivity) {
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
                if (f instanceof com.google.android.gms.maps.SupportMapFragment) printMap(TestUtil.field(f, "map"));
            }
        }
        try {
            // Three digits keep file names in order: 000, 001 and so on. Every print takes the
            // next number.
            png("target/screens/" + String.format("%03d", shots++) + "-" + top().getClass().getSimpleName() + ".png");
        } catch (Exception e) {
            System.out.println("! no PNG: " + e);
        }
    }

    /** The map stand-in draws nothing: its camera and its visible markers (tag, position, title) are printed. */
    private static void printMap(Object map) {
        com.google.android.gms.maps.model.CameraPosition c = ((com.google.android.gms.maps.GoogleMap) map).getCameraPosition();
        System.out.println("  map camera " + c.target.latitude + "," + c.target.longitude + " zoom " + c.zoom);
        for (Object o : (List<?>) TestUtil.field(map, "shapes")) {
            // Only visible markers are printed; other shapes are skipped.
            if (!(o instanceof com.google.android.gms.maps.model.Marker) || !(Boolean) TestUtil.field(o, "visible")) continue;
            com.google.android.gms.maps.model.Marker m = (com.google.android.gms.maps.model.Marker) o;
            System.out.println("    marker " + m.getTag() + " " + m.getPosition().latitude + "," + m.getPosition().longitude
                    + (m.getTitle() != null ? " " + m.getTitle() : ""));
        }
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        // getId() > 0 skips NO_ID. Ids with no resource name throw and are left unnamed.
        if (v.getId() > 0) {
            try { id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { /* no name */ }
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0
                ? " \"" + ((TextView) v).getText().toString().replace('\n', ' ') + "\"" : "";
        if (v instanceof android.webkit.WebView) text = " url " + ((android.webkit.WebView) v).getUrl();   // the page it loads
        // A view with neither id name nor text is not printed, but its children still are.
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    private void png(String path) throws Exception {
        new java.io.File(path).getAbsoluteFile().getParentFile().mkdirs();
        // The topmost dialog if one shows, else the screen.
        View root = roots().get(0);   // drawn as it is laid out, at the window's own size
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }

    // ---------------------------------------------------------------- the host's events

    private void push(String[] pairs) {
        // Only data pairs are set, so the service receives a data message. A pair without "=" gets
        // an empty value.
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@gcm.googleapis.com");
        for (String pair : pairs) {
            String[] kv = pair.split("=", 2);
            message.addData(kv[0], kv.length > 1 ? kv[1] : "");
        }
        // A new service instance handles each push; it is created but never destroyed.
        Robolectric.buildService(SmartervegasFirebaseMessagingService.class).create().get()
                .onMessageReceived(message.build());
    }

    private void notification() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.service.notification.StatusBarNotification newest = null;   // ids may be random: the latest posted
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            // Uses ">=", so among equal times the later one in the list wins.
            if (newest == null || n.getNotification().when >= newest.getNotification().when) newest = n;
        }
        if (newest == null) throw new IllegalStateException("no notification");
        Notification tapped = newest.getNotification();
        // An auto-cancel notification is removed, as a tap would remove it.
        if ((tapped.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(newest.getTag(), newest.getId());
        // The content intent's saved Intent is opened as a screen of the app.
        open(shadowOf(tapped.contentIntent).getSavedIntent(), -1);
    }

    private void location(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(TestUtil.gpsFix(lat, lng));
    }

    private void geofence(String transition, String requestId) {
        Intent intent = new Intent(app, GeofenceBroadcastReceiver.class)   // the extras the GeofencingEvent stand-in reads
                .putExtra("geofence_transition", "enter".equals(transition)
                        ? com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER
                        : com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT)
                .putStringArrayListExtra("geofence_request_ids", new ArrayList<>(java.util.Arrays.asList(requestId)));
        new GeofenceBroadcastReceiver().onReceive(app, intent);
    }

    /** The host's part of billing (never the app's): a card for the signed-in account; only a test lets a charge pass. */
    private void bank(String what, String lastFour) {
        // Needs a signed-in account for its identity.
        String identity = com.norrador.smartervegas_android.framework.managers.UserManager2.getAccessToken2().getIdentity();
        if ("card".equals(what)) ServerTestRunner.server().addCard(identity, lastFour);
    }

    /** Another person's phone (TestUtil.friendDevice), asking the signed-in user for friendship. */
    private void friend(String[] w) {
        TestUtil.friendDevice(ServerTestRunner.server(), w[0], w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                com.norrador.smartervegas_android.framework.managers.UserManager2.getAccessToken2().getIdentity());
    }

    private void jobs() throws Exception {
        for (android.app.job.JobInfo job : ((android.app.job.JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            // Each pending job runs once in a fresh service with null parameters. Nothing here
            // removes a job, so a later "jobs" runs it again.
            Class<? extends android.app.job.JobService> cls = Class.forName(job.getService().getClassName()).asSubclass(android.app.job.JobService.class);
            System.out.println("--- job " + job.getId() + " " + cls.getSimpleName());
            Robolectric.buildService(cls).create().get().onStartJob(null);
        }
    }

    /** Home pressed (the top screen stops, the process turns background) or the app brought back. */
    private void away(boolean leave) {
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // CACHED stands for background and FOREGROUND for the app in front, as reported by
        // ActivityManager.getRunningAppProcesses.
        process.importance = leave ? android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        // The lifecycle changes only on an actual switch, so repeating "background" has no further
        // effect.
        if (leave != away) {
            if (leave) stack.get(stack.size() - 1).controller.pause().stop();
            else stack.get(stack.size() - 1).controller.restart().resume();
        }
        away = leave;
        if (!leave) print();
    }

    private void permission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission request");
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer.
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Also granted or denied on the app, so later permission checks agree with the answer.
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        else shadowOf(app).denyPermissions(request.requestedPermissions);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
