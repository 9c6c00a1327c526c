package com.syleno.blesdk.ctg

import com.syleno.blesdk.enumerations.BleAction
import com.syleno.blesdk.enumerations.BleError
import com.syleno.blesdk.enumerations.BleSignalStrength
import com.syleno.blesdk.enumerations.GetVehicleStats
import com.syleno.blesdk.enumerations.GetVehicleStatus

interface BleListener {
    fun onError(bleError: BleError)

    /**
     * @param terminal which was connected
     * @param authKey to save somewhere, whether locally in a DB, in memory or on a server
     */
    fun onSaveAuthKeySuccess(terminal: BleTerminal, authKey: String)

    fun onRemoveAuthKeySuccess()

    fun onSignalStrength(strength: BleSignalStrength)

    fun onTerminalCommandResult(action: BleAction)

    fun onTerminalConnected(terminal: BleTerminal)

    fun onTerminalDisconnected(terminal: BleTerminal)

    fun onTerminalDidGetVehicleStats(command: Byte, getVehicleStats: GetVehicleStats)

    fun onTerminalDidGetVehicleStatus(command: Byte, getVehicleStatus: GetVehicleStatus)
}
