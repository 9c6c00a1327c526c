package com.syleno.blesdk.enumerations

enum class BleConnectionState {
    CONNECTED,
    CONNECTING,
    DISCONNECTED
}
