/*
 * Holds shared UI helpers in a singleton: stroke colours on fields with a GradientDrawable
 * background, showing and hiding the soft keyboard, tooltips, enabling and dimming views, a
 * blocking progress dialog, icon snackbars, and a layout listener that keeps an overlay's height.
 * The tooltip and the progress dialog are kept in the object's fields, so showing either one first
 * dismisses the one before it. Because the object outlives any activity, callers hide both before
 * their activity goes.
 */
package com.payu.ui.model.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.payu.ui.R
import com.payu.ui.model.models.ToolTipModel

/** The screen's shared view work: strokes, keyboard, tooltips, progress and snackbars. */
object ViewUtils {
    /**
     * At most one tooltip is shown at a time: showToolTip replaces it and hideToolTip clears it.
     */
    private var toolTip: PopupWindow? = null
    /**
     * The progress dialog follows the same one-at-a-time rule.
     */
    private var progressDialog: Dialog? = null

    /** The field's default stroke. */
    fun updateStrokeColor(context: Context?, view: View?) = updateStrokeColor(context, view, R.color.payu_color_338f9dbd)

    fun updateStrokeColor(context: Context?, view: View?, colorRes: Int) {
        // A null context leaves the stroke as it is.
        context ?: return
        setStroke(context, view, ContextCompat.getColor(context, colorRes))
    }

    /** The merchant's colour when it is one, else the colour resource. */
    fun updateStrokeColor(context: Context?, view: View?, color: String?, defaultColorRes: Int) {
        context ?: return
        // Color.parseColor throws IllegalArgumentException on text it cannot read. That case and a
        // null colour both fall back to the resource, so "#FF0000" is used as given while
        // "#GG0000" gives the default.
        val parsed = try {
            color?.let { Color.parseColor(it) }
        } catch (_: IllegalArgumentException) {
            null
        }
        setStroke(context, view, parsed ?: ContextCompat.getColor(context, defaultColorRes))
    }

    private fun setStroke(context: Context, view: View?, color: Int) {
        // mutate() makes the change apply only to this view, not to others that share the
        // drawable's state. A background that is not a GradientDrawable is left alone.
        val background = view?.background?.mutate() as? GradientDrawable ?: return
        // The stroke width is 1.5 dp converted to pixels and truncated, so density 2.75 gives
        // 4.125, which becomes 4 px.
        background.setStroke((context.resources.displayMetrics.density * 1.5f).toInt(), color)
    }

    fun showSoftKeyboard(view: View) {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        manager?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideSoftKeyboard(view: View) {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        manager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideSoftKeyboard(activity: Activity?) {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        activity?.currentFocus?.let { hideSoftKeyboard(it) }
    }

    fun showTextToolTip(activity: Activity, anchor: View?, onDismiss: PopupWindow.OnDismissListener?, model: ToolTipModel) {
        val text = TextView(activity).apply {
            text = model.text
            setPadding(24, 16, 24, 16)
            setTextColor(Color.WHITE)
            setBackgroundColor(ContextCompat.getColor(activity, R.color.payu_color_0d1b2e))
        }
        showToolTip(text, anchor, onDismiss)
    }

    fun showImageToolTip(activity: Activity, anchor: View?, onDismiss: PopupWindow.OnDismissListener?, model: ToolTipModel) {
        val image = ImageView(activity).apply { model.image?.let { setImageResource(it) } }
        showToolTip(image, anchor, onDismiss)
    }

    private fun showToolTip(content: View, anchor: View?, onDismiss: PopupWindow.OnDismissListener?) {
        // A null anchor shows nothing and leaves the current tooltip up.
        anchor ?: return
        hideToolTip()
        // Passing true for focusable lets the popup take focus, so back dismisses it and onDismiss
        // is called.
        toolTip = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            setOnDismissListener(onDismiss)
            showAsDropDown(anchor)
        }
    }

    fun hideToolTip() {
        toolTip?.dismiss()
        toolTip = null
    }

    fun enableView(view: View?) {
        view?.isEnabled = true
        view?.alpha = 1.0f
    }

    fun disableView(view: View?) {
        view?.isEnabled = false
        view?.alpha = 0.5f
    }

    fun showProgressDialog(context: Context?) {
        context ?: return
        hideProgressDialog()
        // The dialog is not cancelable, so back and outside taps cannot close it; only
        // hideProgressDialog or a new show closes it.
        progressDialog = Dialog(context).apply {
            setContentView(ProgressBar(context))
            setCancelable(false)
            show()
        }
    }

    fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun showSnackBar(message: String, icon: Int, activity: Activity?) {
        // Without an activity or its content view, no snackbar is shown.
        val root = activity?.findViewById<View>(android.R.id.content) ?: return
        val snackbar = Snackbar.make(root, message, Snackbar.LENGTH_SHORT)
        // Puts the icon to the left of the message, found through Material's snackbar_text id; if
        // that view is not found, the plain snackbar still shows.
        snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.apply {
            setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            compoundDrawablePadding = 16
            gravity = Gravity.CENTER_VERTICAL
        }
        snackbar.show()
    }

    /** Keeps the overlay as tall as the layout it covers. */
    fun attachViewTreeListener(layout: View?, overlay: View?): ViewTreeObserver.OnGlobalLayoutListener {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // Writes only when the heights differ, because setting layoutParams requests a new
            // layout, and that layout fires this listener again.
            if (layout != null && overlay != null && overlay.layoutParams.height != layout.height) {
                overlay.layoutParams = overlay.layoutParams.apply { height = layout.height }
            }
        }
        layout?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
        // The listener is returned so the caller can pass it to removeViewTreeListener later.
        return listener
    }

    fun removeViewTreeListener(listener: ViewTreeObserver.OnGlobalLayoutListener?, layout: View?) {
        listener?.let { layout?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
    }
}
