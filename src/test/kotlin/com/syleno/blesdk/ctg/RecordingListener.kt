package com.syleno.blesdk.ctg

import com.syleno.blesdk.enumerations.BleAction
import com.syleno.blesdk.enumerations.BleError
import com.syleno.blesdk.enumerations.BleSignalStrength
import com.syleno.blesdk.enumerations.GetVehicleStats
import com.syleno.blesdk.enumerations.GetVehicleStatus
import java.util.concurrent.CopyOnWriteArrayList

/** Test helper: keeps every listener event, in order, from any thread. */
class RecordingListener : BleListener {
    val events: MutableList<Any> = CopyOnWriteArrayList()
    val errors get() = events.filterIsInstance<BleError>()

    override fun onError(bleError: BleError) { events += bleError }
    override fun onSaveAuthKeySuccess(terminal: BleTerminal, authKey: String) { events += "saved $authKey" }
    override fun onRemoveAuthKeySuccess() { events += "removed" }
    override fun onSignalStrength(strength: BleSignalStrength) { events += strength }
    override fun onTerminalCommandResult(action: BleAction) { events += action }
    override fun onTerminalConnected(terminal: BleTerminal) { events += "connected" }
    override fun onTerminalDisconnected(terminal: BleTerminal) { events += "disconnected" }
    override fun onTerminalDidGetVehicleStats(command: Byte, getVehicleStats: GetVehicleStats) { events += getVehicleStats }
    override fun onTerminalDidGetVehicleStatus(command: Byte, getVehicleStatus: GetVehicleStatus) { events += getVehicleStatus }
}
