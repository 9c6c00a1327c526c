package com.syleno.blesdk.bluetooth

/**
 * Command ids sent to the CTG device. None of them is a framing byte (STX 0x02, ETX 0x03, DLE 0x10).
 */
enum class BleInternalCommand(val commandId: Byte) {
    CONNECT(0x01),
    DISCONNECT(0x04),
    VEHICLE_AUTH_1(0x05),
    VEHICLE_AUTH_2(0x06),
    LOCK_VEHICLE(0x07),
    UNLOCK_VEHICLE(0x08),
    VEHICLE_LOCK_STATE(0x09),
    VEHICLE_ACTION_1(0x0A),
    VEHICLE_ACTION_2(0x0B),
    VEHICLE_ACTION_3(0x0C),
    VEHICLE_GET_CONFIG(0x0D),
    VEHICLE_GET_STATUS(0x0E)
}
