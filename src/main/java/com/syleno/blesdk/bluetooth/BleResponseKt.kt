/*
 * Converts raw strings from the BLE device into BleResponse values, and vehicle states into
 * LockState; JvmName sets the class name that Java callers use for these top-level functions.
 */
@file:JvmName("BleResponseKt")

package com.syleno.blesdk.bluetooth

import com.syleno.blesdk.enumerations.LockState

fun BleResponse.VehicleState.toLockState(): LockState = when (this) {
    BleResponse.VehicleState.Locked -> LockState.LOCKED
    BleResponse.VehicleState.Unlocked -> LockState.UNLOCKED
    BleResponse.VehicleState.Unknown -> LockState.UNKNOWN
}

/**
 * Matching is exact and case-sensitive, so "y" falls to Command.Failed.
 */
fun String.toBleResponse(): BleResponse = when (this) {
    "Y" -> BleResponse.Command.Success
    "V" -> BleResponse.Command.NoScript
    "X" -> BleResponse.Command.NoKey
    "Z" -> BleResponse.Command.InvalidKey
    "F" -> BleResponse.Command.ScriptFailed
    "YHIGH" -> BleResponse.VehicleState.Locked
    "YLOW" -> BleResponse.VehicleState.Unlocked
    "YUNKNOWN" -> BleResponse.VehicleState.Unknown
    else -> BleResponse.Command.Failed
}
