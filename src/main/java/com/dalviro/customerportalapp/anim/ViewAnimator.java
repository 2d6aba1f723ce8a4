package com.dalviro.customerportalapp.anim;

import android.view.View;
import android.view.animation.Animation;

public interface ViewAnimator {
    /** Makes the view visible and runs the animation on it. */
    void animateView(View view);

    /** Animates each view, each started delayMs after the one before. */
    void animateMany(long delayMs, View... views);

    /** The listener hears the animations this animator runs; for animateMany, the last one. */
    ViewAnimator addAnimationListener(Animation.AnimationListener listener);
}
