/*
 * Base fragment that runs a one-time onLoaded hook on first start and tracks whether a fragment
 * transition animation is running. onCreateAnimation attaches a listener that sets and clears
 * isAnimating and calls onAnimationEnded when the animation finishes. This lets subclasses defer
 * work until both their data and the animation are done.
 */
package com.norrador.smartervegas_android.ui.fragments.abs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

abstract public class BaseSmarterVGFragment extends Fragment {
    private static final String TAG = "Fragment";

    protected boolean started = false;

    private boolean isAnimating = false;

    public String getGeneratedTag() {
        return this.getClass().getName();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

        // Keeps onLoaded to the first onStart of this instance, even though onStart runs again
        // each time the fragment is started.
        if(started) return;
        started = true;

        onLoaded();
    }

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
        Animation anim = null;
        // A nextAnim of 0 means no animation resource, so null is returned. No listener is set,
        // isAnimating stays false and onAnimationEnded is never called.
        if(nextAnim==0)
            return null;

        anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d(TAG, "Animation started.");
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.d(TAG, "Animation repeating.");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(TAG, "Animation ended.");
                // Cleared before the hook runs, so subclasses see isAnimating() as false inside
                // onAnimationEnded.
                isAnimating = false;
                onAnimationEnded();
            }
        });

        return anim;
    }

    protected boolean isAnimating() {
        return isAnimating;
    }

    /**
     * Empty hooks that subclasses override; onLoaded is called from onStart and onAnimationEnded
     * from the animation listener.
     */
    protected void onLoaded(){};

    protected void onAnimationEnded() {

    }

    public boolean onBackPressed() {
        return false;
    }

    private class DummyView extends View {

        public DummyView(Context context) {
            super(context);
        }

        public DummyView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DummyView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

    }
}
