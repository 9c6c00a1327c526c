package com.syleno.blesdk.enumerations

enum class BleAction {
    LOCK,
    UNLOCK,
    UNLOCK_NOKEYFOB,
    HEADLIGHT,
    HORN,
    GET_LOCK_STATE,
    VEHICLE_GET_CONFIG,
    VEHICLE_GET_STATUS
}
