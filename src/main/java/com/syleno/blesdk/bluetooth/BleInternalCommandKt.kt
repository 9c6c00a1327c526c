@file:JvmName("BleInternalCommandKt")

package com.syleno.blesdk.bluetooth

// Byte Extension for converting the raw command id to its BleInternalCommand, or null if unknown
internal fun Byte.toBleInternalCommand() = BleInternalCommand.values().firstOrNull { command -> command.commandId == this }
