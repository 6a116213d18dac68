package com.zalverel.tools;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Zero-length animation kept applied (fill after) that only shifts the view vertically, used as a
 * translation shim.
 */
public final class ViewCompat extends Animation
{
    private final View mView;
    private float mTranslationY;

    /**
     * @see #wrap(android.view.View)
     */
    private ViewCompat(View view)
    {
        setDuration(0);
        setFillAfter(true);
        // Attaching itself lets wrap find and reuse this instance later.
        view.setAnimation(this);
        mView = view;
    }

    /**
     * Returns the animation attached to the view, attaching a new one if needed.
     *
     * @param view The View to wrap.
     * @return The animation that can transform the View.
     */
    public static ViewCompat wrap(View view)
    {
        final Animation wrapper = view.getAnimation();
        return (wrapper instanceof ViewCompat)
                ? (ViewCompat) wrapper
                : new ViewCompat(view);
    }

    /**
     * Takes effect the next time the view draws its animation transform.
     */
    public void setTranslationY(float translationY)
    {
        mTranslationY = translationY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        if (mView != null) {
            // Post-translate adds the shift after any other matrix changes, in pixels.
            t.getMatrix().postTranslate(0, mTranslationY);
        }
    }
}
