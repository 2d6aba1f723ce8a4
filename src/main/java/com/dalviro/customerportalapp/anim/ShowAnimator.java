/*
 * Reveals views by making each visible and starting a freshly loaded copy of one animation
 * resource on it. One listener, set through addAnimationListener, is attached to a single
 * animation or, in a staggered run, only to the last view's animation, which starts last.
 */
package com.dalviro.customerportalapp.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/** Shows views with an animation resource. */
public class ShowAnimator implements ViewAnimator {
    private final Context context;
    private final int animRes;
    private Animation.AnimationListener listener;

    public ShowAnimator(Context context, int animRes) {
        this.context = context;
        this.animRes = animRes;
    }

    @Override
    public void animateView(View view) {
        animate(view, 0, listener);
    }

    @Override
    public void animateMany(long delayMs, View... views) {
        for (int i = 0; i < views.length; i++) {
            // Offsets grow by delayMs per view: with delayMs 100 and three views the starts are 0,
            // 100 and 200 ms, and only the third gets the listener.
            animate(views[i], i * delayMs, i == views.length - 1 ? listener : null);
        }
    }

    @Override
    public ViewAnimator addAnimationListener(Animation.AnimationListener listener) {
        this.listener = listener;
        return this;
    }

    private void animate(View view, long delayMs, Animation.AnimationListener animationListener) {
        // Loaded anew for each view because an Animation holds its own start offset and listener,
        // which differ per view.
        Animation animation = AnimationUtils.loadAnimation(context, animRes);
        animation.setStartOffset(delayMs);
        animation.setAnimationListener(animationListener);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }
}
