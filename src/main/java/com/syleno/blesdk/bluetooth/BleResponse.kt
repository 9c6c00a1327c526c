package com.syleno.blesdk.bluetooth

// [BleResponse] class that is constructed from the strings returned by the BLE device

sealed class BleResponse {

    /**
     * Each device string maps to one object; Failed has no string and covers anything unmatched,
     * including empty input.
     */
    sealed class Command : BleResponse() {
        // Failure Cases

        // "F" returned from the BLE device
        object ScriptFailed : Command()
        // "V" returned from the BLE device
        object NoScript : Command()
        // "X" returned from the BLE device
        object NoKey : Command()
        // "Z" returned from the BLE device
        object InvalidKey : Command()
        // Returned for any unrecognised response
        object Failed : Command()

        // Success
        // "Y" returned from the BLE device
        object Success : Command()
    }

    /**
     * These strings also start with "Y", but matching is on the whole string, so "YLOW" never maps
     * to Success.
     */
    sealed class VehicleState : BleResponse() {
        // "YLOW" returned from the BLE device
        object Unlocked : VehicleState()
        // "YHIGH" returned from the BLE device
        object Locked : VehicleState()
        // "YUNKNOWN" returned from the BLE device
        object Unknown : VehicleState()
    }
}
