package com.payu.otpassist.utils

import android.graphics.drawable.Drawable
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/** Starts the loader animation again each time it ends, so it loops. */
class LoaderAnimationCallback(private val animation: AnimatedVectorDrawableCompat) : Animatable2Compat.AnimationCallback() {
    /**
     * Each end starts a new run, so the loader keeps looping for as long as this callback stays
     * registered.
     */
    override fun onAnimationEnd(drawable: Drawable?) {
        animation.start()
    }
}
