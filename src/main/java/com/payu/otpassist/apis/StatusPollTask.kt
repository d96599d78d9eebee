package com.payu.otpassist.apis

import java.util.TimerTask

/** One poll of the secure webview payment's status. */
class StatusPollTask : TimerTask() {
    override fun run() {
        // requestBody is read at each run, so a body set after scheduling is used by the next
        // poll.
        SecureTxnStatusChecker.checkStatus(SecureTxnStatusChecker.requestBody)
    }
}
