/*
 * Inflates every layout listed in R.layout into a fresh FrameLayout under an activity themed with
 * AppTheme, and collects each failure so that all broken layouts are reported together.
 */
package com.norrador.smartervegas_android.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import com.norrador.smartervegas_android.R;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubserver.ServerTestRunner;

/** Every layout of the app inflates with the app's theme (custom views, styles, drawables and fonts resolve). */
@RunWith(ServerTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        int count = 0;
        // Each public field of R.layout holds one layout id and is read statically through
        // getInt(null).
        for (Field f : R.layout.class.getFields()) {
            // A new parent for each layout, so attaching one layout does not affect the next.
            FrameLayout parent = new FrameLayout(activity);
            try {
                inflater.inflate(f.getInt(null), parent, true);
                count++;
            } catch (RuntimeException e) {
                // The failure is recorded and the loop goes on with the remaining layouts.
                failed.add(f.getName() + ": " + e);
            }
        }
        assertTrue("failed: " + failed, failed.isEmpty());
        // This lower bound keeps the test from passing when few or no layouts are found.
        assertTrue(count >= 88);
    }
}
