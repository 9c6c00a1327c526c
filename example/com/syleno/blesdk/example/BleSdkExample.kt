/*
 * The SDK's example: an app's use of it, step by step, printing what comes back from each step and
 * each listener callback. Robolectric is the Android host. The host's part comes first (Bluetooth
 * on, the BLE feature, permissions granted, the AndroidKeyStore stand-in installed), then the fleet
 * server stand-in and a vehicle terminal stand-in provisioned with the key the fleet server issued.
 * Run it with: mvn -B -q test -Pexample
 */
package com.syleno.blesdk.example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import com.syleno.blesdk.api.NetworkInstance
import com.syleno.blesdk.api.model.request.BaseRequest
import com.syleno.blesdk.api.model.request.GetAuthKeyRequest
import com.syleno.blesdk.ctg.BleListener
import com.syleno.blesdk.ctg.BleService
import com.syleno.blesdk.ctg.BleTerminal
import com.syleno.blesdk.enumerations.BleAction
import com.syleno.blesdk.enumerations.BleError
import com.syleno.blesdk.enumerations.BleSignalStrength
import com.syleno.blesdk.enumerations.GetVehicleStats
import com.syleno.blesdk.enumerations.GetVehicleStatus
import com.syleno.blesdk.stubs.AndroidKeyStoreProvider
import com.syleno.blesdk.stubs.FleetServer
import com.syleno.blesdk.stubs.VehicleTerminal
import com.syleno.blesdk.utils.toHex
import com.valnevex.cordova.plugin.PermissionManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleSdkExample {

    private val printingListener = object : BleListener {
        override fun onError(bleError: BleError) = println("  onError: ${bleError.errorCode} ${bleError.localizedDescription}")
        override fun onSaveAuthKeySuccess(terminal: BleTerminal, authKey: String) =
            println("  onSaveAuthKeySuccess: ${terminal.terminalId}, hasKey ${terminal.hasKey()}")
        override fun onRemoveAuthKeySuccess() = println("  onRemoveAuthKeySuccess")
        override fun onSignalStrength(strength: BleSignalStrength) = println("  onSignalStrength: $strength")
        override fun onTerminalCommandResult(action: BleAction) = println("  onTerminalCommandResult: $action")
        override fun onTerminalConnected(terminal: BleTerminal) = println("  onTerminalConnected: ${terminal.terminalId}")
        override fun onTerminalDisconnected(terminal: BleTerminal) = println("  onTerminalDisconnected: ${terminal.terminalId}")
        override fun onTerminalDidGetVehicleStats(command: Byte, getVehicleStats: GetVehicleStats) =
            println("  onTerminalDidGetVehicleStats: $getVehicleStats")
        override fun onTerminalDidGetVehicleStatus(command: Byte, getVehicleStatus: GetVehicleStatus) =
            println("  onTerminalDidGetVehicleStatus: $getVehicleStatus")
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun run() {
        // The host's part: a phone with Bluetooth LE on, the permissions granted and its keystore.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = activity.application
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        AndroidKeyStoreProvider.install()

        // The fleet server, and a vehicle whose terminal holds the key the fleet server issued.
        val fleet = FleetServer(VENDOR_ID, VENDOR_KEY).start()
        val vehicle = VehicleTerminal(TERMINAL_ID, "00:11:22:AA:BB:CC", fleet.keyFor(TERMINAL_ID).toHex())
        vehicle.readings = listOf(2480, 0, 0, 850, 88, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0)
        vehicle.status = "1"
        vehicle.startAdvertising()

        // The app's part.
        println("PermissionManager.requestPermission(): ${PermissionManager(activity).requestPermission()}")
        BleService.configure(app)
        println("BleService.configure(context): isConfigured ${BleService.isConfigured()}")
        val terminal = BleService.getTerminal(TERMINAL_ID)
        terminal.bleListener = printingListener
        println("getTerminal($TERMINAL_ID): ${terminal.getBleConnectionState()}, lockState ${terminal.lockState}")

        NetworkInstance.setBaseUrl(fleet.baseUrl)
        val response = NetworkInstance.getApiService()
            .getAuthKey(BaseRequest("getAuthKey", params = listOf(GetAuthKeyRequest(TERMINAL_ID, "SG"))), VENDOR_KEY, VENDOR_ID)
            .execute().body()!!
        println("getAuthKey: errorCode ${response.errorCode}, key ${response.result}")

        println("saveAuthKey(key):")
        terminal.saveAuthKey(response.result!!)
        println("scanAndConnectToPeripheral():")
        terminal.scanAndConnectToPeripheral()
        idle(5)
        println("  state ${terminal.getBleConnectionState()}, lockState ${terminal.lockState}")
        for (action in listOf(BleAction.LOCK, BleAction.UNLOCK, BleAction.VEHICLE_GET_CONFIG, BleAction.VEHICLE_GET_STATUS)) {
            println("sendAction($action):")
            terminal.sendAction(action)
            idle(3)
            println("  lockState ${terminal.lockState}")
        }
        println("disconnect():")
        terminal.disconnect()
        idle(1)
        println("  state ${terminal.getBleConnectionState()}, lockState ${terminal.lockState}")
        println("removeAuthKey():")
        terminal.removeAuthKey()
        fleet.stop()
    }

    companion object {
        private const val TERMINAL_ID = "CTG001"
        private const val VENDOR_ID = "vendor-1"
        private const val VENDOR_KEY = "vendor-secret"
    }
}
