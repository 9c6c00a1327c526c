/*
 * Names the terminal-side errors, with codes 21 to 27 and fixed messages. BleError.CtgError wraps
 * them as BLE errors.
 */
package com.syleno.blesdk.enumerations

sealed class CtgError(val errorCode: Int, val localizedDescription: String, val actionCode: Int = -1) {
    object InvalidKey : CtgError(21, "Terminal error: Invalid key")
    object Timeout : CtgError(22, "Terminal error: Timeout")
    /**
     * Fail is the only case that takes a caller-supplied actionCode. The others keep -1.
     */
    class Fail(actionCode: Int) : CtgError(23, "Terminal error: Failed", actionCode)
    object NoKey : CtgError(24, "Terminal error: No key")
    object Unsuccessful : CtgError(25, "Terminal error: Unsuccessful")
    object ScriptFail : CtgError(26, "Terminal error: Script failed")
    object NoScript : CtgError(27, "Terminal error: No script")
}
