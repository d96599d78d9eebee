package com.payu.ui.model.widgets

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.ui.R

/** A bottom sheet with rounded top corners that shows a layout and hands it to its listener. */
class RoundedCornerBottomSheet : BottomSheetDialogFragment() {

    /** Fills the sheet's views, and closes it when asked. */
    interface OnBottomSheetListener {
        fun getInflatedView(content: View, bottomSheet: RoundedCornerBottomSheet)
        fun handleBottomSheetClose()
    }

    /**
     * The listener lives only in this instance and is not kept in the arguments. A sheet the
     * system recreates has none until setListener is called again, and the calls below are then
     * skipped.
     */
    private var listener: OnBottomSheetListener? = null

    fun setListener(listener: OnBottomSheetListener) {
        this.listener = listener
    }

    /**
     * requireArguments() throws IllegalStateException when the sheet was built without arguments,
     * so create it through newInstance. The view is not attached to the container because the
     * dialog attaches it itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(requireArguments().getInt(LAYOUT_ID), container, false).apply {
            setBackgroundResource(R.drawable.payu_bottom_sheet_background)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listener?.getInflatedView(view, this)
    }

    /**
     * The dialog calls this on back or on a touch outside the sheet, not on dismiss(), so closing
     * from code does not reach handleBottomSheetClose.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.handleBottomSheetClose()
    }

    companion object {
        private const val LAYOUT_ID = "layoutId"

        /** A sheet showing the layout resource layoutId. */
        fun newInstance(layoutId: Int) = RoundedCornerBottomSheet().apply {
            arguments = Bundle().apply { putInt(LAYOUT_ID, layoutId) }
        }
    }
}
