package com.norrador.smartervegas_android.ui.activities;

import androidx.fragment.app.FragmentActivity;

/**
 * Common base of the app's screens, so fragments can cast their host to the screen they run in.
 */
public class BaseSVGActivity extends FragmentActivity {
}
