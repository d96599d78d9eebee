package com.payu.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.payu.base.models.PaymentOption
import com.payu.payuanalytics.analytics.manager.setApplication
import com.payu.ui.view.fragments.EmiTenureFragment
import com.payu.ui.viewmodel.ActivityViewModel

/**
 * The checkout EMI start: shows EmiTenureFragment for the EMI options (extra "emiList") and the
 * form (extra "paymentState") the merchant opens it with; the API layer with the order comes
 * through SdkUiInitializer.
 */
class CheckoutEmiActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout_emi)
        // The form's messages come from the application that the analytics manager serves.
        setApplication(application)
        // Created in this activity's scope before the fragment is added.
        ViewModelProvider(this).get(ActivityViewModel::class.java)
        // After recreation the fragment manager restores the fragment; adding it again would stack
        // a second one.
        if (savedInstanceState == null) {
            val fragment = EmiTenureFragment().apply {
                arguments = Bundle().apply {
                    // The untyped extras getters are deprecated from API 33, in favour of the ones
                    // taking a class.
                    @Suppress("DEPRECATION")
                    putParcelableArrayList("emiList", intent.getParcelableArrayListExtra<PaymentOption>("emiList"))
                    @Suppress("DEPRECATION")
                    putSerializable("paymentState", intent.getSerializableExtra("paymentState"))
                }
            }
            // commitNow adds the fragment before onCreate returns and cannot go on the back stack.
            supportFragmentManager.beginTransaction().add(R.id.emiFragmentContainer, fragment).commitNow()
        }
    }
}
