package com.syleno.blesdk.enumerations

enum class LockState {
    LOCKED,
    UNLOCKED,
    UNKNOWN
}
