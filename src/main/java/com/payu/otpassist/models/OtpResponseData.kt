package com.payu.otpassist.models

/** The answer to a payment's initiation. */
class OtpResponseData(val status: OtpStatus?, val payment: OtpPayment?, val acs: OtpAcs?)

/**
 * Any field the answer leaves out, or sends as JSON null, stays null. The same holds for the other
 * models here.
 */
class OtpStatus(val referenceId: String?, val result: String?, val enrollment: String?)

/**
 * acsRequired is null when the answer leaves it out.
 */
class OtpPayment(val title: String?, val subtitle: String?, val acsRequired: Boolean?)

/** Where the OTP goes in the native flow, or the bank page of the other flows. */
class OtpAcs(
    val submitOtpUrl: String?,
    val resendOtpUrl: String?,
    val issuerUrl: String?,
    val acsTemplate: String?,
    val form: OtpAcsForm?
)

/**
 * Holds the three fields read from acs.form. Each one is null when absent.
 */
class OtpAcsForm(val md: String?, val paReq: String?, val termUrl: String?)

/** The answer to an OTP submit or resend. */
class OtpActionResponse(val result: OtpActionResult?)

class OtpActionResult(val transaction: OtpTransaction?, val message: String?)

/**
 * attemptsLeft is null when the answer leaves it out.
 */
class OtpTransaction(val status: String?, val attemptsLeft: Int?)
