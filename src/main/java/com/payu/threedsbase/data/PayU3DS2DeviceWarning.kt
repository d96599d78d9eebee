package com.payu.threedsbase.data

import com.payu.threedsbase.enums.DeviceSeverity

/** A security warning the 3DS SDK raised about the device. */
data class PayU3DS2DeviceWarning(val id: String?, val message: String?, val severity: DeviceSeverity)
