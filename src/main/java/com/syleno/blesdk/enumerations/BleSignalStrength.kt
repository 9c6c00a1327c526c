package com.syleno.blesdk.enumerations

enum class BleSignalStrength {
    STRONG,
    GOOD,
    WEAK
}
