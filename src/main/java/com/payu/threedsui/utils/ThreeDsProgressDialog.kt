/*
 * Shows a progress dialog, in a light no-action-bar AppCompat theme, whose content is an animated
 * vector logo that plays in a loop. The init block inflates the layout, looks up the image view
 * and passes it to loadAnimatedLogo. That method creates the drawable, attaches a
 * LogoAnimationCallback and starts the animation. Each time the animation ends, the callback posts
 * a restart onto the view's queue. The dialog can be cancelled with back but not by touching
 * outside it.
 */
package com.payu.threedsui.utils

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.payu.threedsui.R

class ThreeDsProgressDialog(context: Context) :
    Dialog(context, androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar) {
    init {
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.custom_progress_dialog,null, false)
        setContentView(dialogView)

        // The !! makes construction throw if the layout has no payu_progress_loader view.
        val payuProgressLoader: AppCompatImageView = dialogView.findViewById<AppCompatImageView>(R.id.payu_progress_loader)!!

        loadAnimatedLogo(payuProgressLoader, R.drawable.threeds_payu_logo)

        setCancelable(true)
        setCanceledOnTouchOutside(false)
    }

    fun loadAnimatedLogo(
        imageView: AppCompatImageView,
        @DrawableRes drawableResId: Int
    ) {
        val animatedDrawable =
            AnimatedVectorDrawableCompat.create(
                imageView.context, drawableResId
            )

        // The callback is registered before start() so that the first end event is caught. If
        // create returns null, nothing is registered or started, and the image view is given a
        // null drawable.
        animatedDrawable?.registerAnimationCallback(LogoAnimationCallback(imageView, animatedDrawable))

        imageView.setImageDrawable(animatedDrawable)

        animatedDrawable?.start()
    }

    // Restarts the logo animation each time it finishes, so it loops
    class LogoAnimationCallback(
        private val logoView: AppCompatImageView,
        private val animatedVectorDrawable: AnimatedVectorDrawableCompat
    ) : Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable?) {
            // Posting runs the restart after this end notification returns, instead of starting
            // the drawable again from inside its own callback.
            logoView.post { startDrawable(animatedVectorDrawable) }
        }

        companion object {
            fun startDrawable(animatedVectorDrawable: AnimatedVectorDrawableCompat) {
                animatedVectorDrawable.start()
            }
        }
    }

}
