/*
 * Shows EMI plans as plain TextView rows in a RecyclerView. Each row gives the months, the amount
 * at two decimals, and either the no-cost label or the interest rate. A row is selected when it
 * matches the view model's selectedEmiOption by bank code and months. A tap reports the plan to
 * onTenureSelected and redraws every row, so the old selection clears.
 */
package com.payu.ui.model.adapters

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentOption
import com.payu.ui.R
import com.payu.ui.viewmodel.PaymentViewModelImpl

/** The EMI plans of the tenure sheet, one row each; tapping a row picks that tenure. */
class EmiTenuresAdapter(
    private val context: Context?,
    private var emiOptions: ArrayList<PaymentOption>?,
    private val viewModel: PaymentViewModelImpl?
) : RecyclerView.Adapter<EmiTenuresAdapter.TenureViewHolder>() {

    class TenureViewHolder(val row: TextView) : RecyclerView.ViewHolder(row)

    fun setList(emiOptions: ArrayList<PaymentOption>?) {
        this.emiOptions = emiOptions
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TenureViewHolder(TextView(context ?: parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(32, 28, 32, 28)
        setTextColor(ContextCompat.getColor(parent.context, R.color.payu_color_0d1b2e))
    })

    override fun onBindViewHolder(holder: TenureViewHolder, position: Int) {
        // An entry that is not an EMIOption leaves the row as the recycled view had it.
        val option = emiOptions?.get(position) as? EMIOption ?: return
        val res = holder.row.resources
        // String.format uses the default locale, so the decimal separator follows the device.
        holder.row.text = res.getString(R.string.payu_emi_row, option.months, String.format("%.2f", option.emiAmount),
            if (option.isNoCostEmi) res.getString(R.string.payu_no_cost_emi) else res.getString(R.string.payu_emi_interest, option.interestRate.toString()))
        holder.row.isSelected = viewModel?.selectedEmiOption?.value?.let { it.bankCode == option.bankCode && it.months == option.months } == true
        holder.row.setOnClickListener {
            viewModel?.onTenureSelected(option)
            notifyDataSetChanged()
        }
    }

    /**
     * A null list shows no rows.
     */
    override fun getItemCount() = emiOptions?.size ?: 0
}
