/*
 * Holds its creation time as yyyy-MM-dd HH:mm:ss in the device's default time zone.
 */
package com.payu.threeDS2.network

import java.text.SimpleDateFormat
import java.util.Date

class RequestTimestamp(val session: ThreeDS2ApiLayer) {
    var timestamp: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

}
