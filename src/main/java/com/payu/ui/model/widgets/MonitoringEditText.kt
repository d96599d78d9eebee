/*
 * Changes paste on an edit text. Before the normal paste runs, the clipboard's first item is
 * replaced by its digits alone, so "12 34-56" pastes as "123456".
 */
package com.payu.ui.model.widgets

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** A card number field: what is pasted into it keeps only its digits. */
class MonitoringEditText(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    override fun onTextContextMenuItem(id: Int): Boolean {
        if (id == android.R.id.paste) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
            val pasted = clipboard?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()
            if (pasted != null) {
                // The clipboard itself is rewritten, so the stripped text remains there after the
                // paste.
                clipboard.setPrimaryClip(ClipData.newPlainText("card number", pasted.filter { it.isDigit() }))
            }
        }
        return super.onTextContextMenuItem(id)
    }
}
