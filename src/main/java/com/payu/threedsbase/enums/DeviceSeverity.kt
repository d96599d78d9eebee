/*
 * Three severity levels, whose ordinals order them LOW, MEDIUM, HIGH.
 */
package com.payu.threedsbase.enums

enum class DeviceSeverity {
    LOW, MEDIUM, HIGH
}
