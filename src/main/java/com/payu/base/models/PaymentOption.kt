package com.payu.base.models

import android.os.Parcel
import android.os.Parcelable

/** A way to pay, as the checkout lists it. */
open class PaymentOption(var bankName: String = "") : Parcelable {
    /**
     * Only bankName is written; subclasses write their own fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(bankName)
    override fun describeContents() = 0

    /**
     * Named CREATOR so that Android finds the static CREATOR field it reads parcels through.
     */
    companion object CREATOR : Parcelable.Creator<PaymentOption> {
        /**
         * A null string reads back as "".
         */
        override fun createFromParcel(source: Parcel): PaymentOption = PaymentOption(source.readString().orEmpty())
        override fun newArray(size: Int): Array<PaymentOption?> = arrayOfNulls(size)
    }
}

/** The card the customer typed (expiry "MM/YY"), and whether to save it. */
class CardOption(var cardNumber: String = "", var expiry: String = "", var cvv: String = "") : PaymentOption() {
    var shouldSaveCard: Boolean = false
}

/**
 * One EMI plan of a bank: months at a yearly interest rate, for orders of at least minAmount.
 * emiAmount, interestCharged and totalPayable are filled by the EMI calculation.
 */
class EMIOption(
    bankName: String = "",
    var bankCode: String = "",
    var months: Int = 0,
    var interestRate: Double = 0.0,
    var processingFee: Double = 0.0,
    var minAmount: Double = 0.0
) : PaymentOption(bankName), Cloneable {
    /**
     * The four fields here are not parcelled. An option passed through an Intent arrives with them
     * at 0.0 and false until the calculation fills them again.
     */
    var emiAmount: Double = 0.0
    var interestCharged: Double = 0.0
    var totalPayable: Double = 0.0
    var isNoCostEmi: Boolean = false

    /**
     * Object.clone's field-by-field copy, made public. All fields are primitives or strings, so
     * the copy shares nothing mutable.
     */
    public override fun clone(): Any = super.clone()

    /**
     * The write order must match the read order in createFromParcel: name, code, months, rate,
     * fee, minimum amount.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(bankName)
        dest.writeString(bankCode)
        dest.writeInt(months)
        dest.writeDouble(interestRate)
        dest.writeDouble(processingFee)
        dest.writeDouble(minAmount)
    }

    companion object CREATOR : Parcelable.Creator<EMIOption> {
        override fun createFromParcel(source: Parcel) = EMIOption(
            source.readString().orEmpty(), source.readString().orEmpty(), source.readInt(),
            source.readDouble(), source.readDouble(), source.readDouble()
        )

        override fun newArray(size: Int): Array<EMIOption?> = arrayOfNulls(size)
    }
}
