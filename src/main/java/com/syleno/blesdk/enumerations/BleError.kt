/*
 * Lists the phone, storage, scan and BLE errors as one sealed hierarchy, each case carrying a
 * numeric code and a message. Terminal errors are carried through by wrapping a CtgError rather
 * than by adding new cases.
 */
package com.syleno.blesdk.enumerations

/**
 * actionCode defaults to -1, and every object case keeps that default.
 */
sealed class BleError(val errorCode: Int, val localizedDescription: String, val actionCode: Int = -1) {
    object BluetoothUnauthorized : BleError(1, "Phone: Bluetooth permission is not granted, please go to settings to grant permission")
    object BluetoothDisabled : BleError(2, "Phone: Bluetooth is disabled, please go to settings to enable it")
    object BluetoothUnsupported : BleError(3, "Phone: Device does not support Bluetooth Low Energy")
    object SaveAuthKeyFailed : BleError(4, "Shared Preference: Failed to save the key in Shared Preference")
    object KeyNotFound : BleError(5, "Shared Preference: Authentication key not found")
    object KeyInvalid : BleError(6, "BLE: Authentication key is invalid")
    object TerminalNotFound : BleError(7, "BLE Scan: Terminal not found")
    object NotConnected : BleError(8, "BLE Scan: Terminal not found")
    object LocationUnauthorized : BleError(9 , "Phone: Location permission is not granted, please go to settings to grant permission")
    /**
     * Copies the wrapped error's code, message and actionCode, so wrapping CtgError.Fail(3) gives
     * 23 and 3. A null argument gives 500, an empty message and -1.
     */
    class CtgError(ctgError: com.syleno.blesdk.enumerations.CtgError?) : BleError(ctgError?.errorCode ?: 500 , ctgError?.localizedDescription ?: "", ctgError?.actionCode ?: -1)
}
