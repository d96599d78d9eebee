/*
 * Full-screen dialog showing an animated loader. The init block inflates its own layout, makes it
 * the content, and starts an AnimatedVectorDrawableCompat on the loader image with a
 * LoaderAnimationCallback registered. Back dismisses it, but touching outside does not.
 */
package com.payu.otpassist.widgets

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.payu.otpassist.R
import com.payu.otpassist.utils.LoaderAnimationCallback

class LoaderDialog(context: Context, private var contentView: View?) : Dialog(context, R.style.Theme_AppCompat_Light_NoActionBar) {

    /**
     * The cast throws unless context is an Activity, and the activity!! below relies on it.
     */
    val activity: Activity? = context as Activity
    var loaderImage: AppCompatImageView? = null

    init {
        // The constructor's contentView argument is always replaced by this layout.
        contentView = LayoutInflater.from(context).inflate(R.layout.payu_prog_dialog_otpassist, null, false)
        contentView?.let {
            setContentView(it)
            val messageText = it.findViewById<View>(R.id.tvMessage) as? TextView
            loaderImage = it.findViewById<View>(R.id.upi_payu_loader) as? AppCompatImageView
            loaderImage?.apply {
                val animation = AnimatedVectorDrawableCompat.create(activity!!, R.drawable.payu_loader)
                setImageDrawable(animation)
                if (animation != null) {
                    animation.registerAnimationCallback(LoaderAnimationCallback(animation))
                    animation.start()
                }

            }

        }
        setCancelable(true)
        setCanceledOnTouchOutside(false)
    }

}
