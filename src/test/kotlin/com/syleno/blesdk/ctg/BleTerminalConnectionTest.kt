package com.syleno.blesdk.ctg

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import com.syleno.blesdk.bluetooth.BleInternalCommand
import com.syleno.blesdk.enumerations.BleAction
import com.syleno.blesdk.enumerations.BleConnectionState
import com.syleno.blesdk.enumerations.BleError
import com.syleno.blesdk.enumerations.BleSignalStrength
import com.syleno.blesdk.enumerations.CtgError
import com.syleno.blesdk.enumerations.GetVehicleStats
import com.syleno.blesdk.enumerations.GetVehicleStatus
import com.syleno.blesdk.enumerations.LockState
import com.syleno.blesdk.stubs.AndroidKeyStoreProvider
import com.syleno.blesdk.stubs.VehicleTerminal
import com.syleno.blesdk.utils.toHex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleTerminalConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val listener = RecordingListener()
    private lateinit var vehicle: VehicleTerminal
    private lateinit var terminal: BleTerminal

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        vehicle = VehicleTerminal(ID, ADDRESS, KEY.toHex())
        BleService.configure(app)
        terminal = BleService.getTerminal(ID).also { it.bleListener = listener }
        terminal.saveAuthKey(KEY)
        listener.events.clear()
    }

    @After
    fun tearDown() {
        terminal.disconnect()
        idle(1)
        BleService.clear()
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun scanAndConnect() {
        vehicle.startAdvertising()
        terminal.scanAndConnectToPeripheral()
        idle(5)
    }

    private fun connect() {
        scanAndConnect()
        assertEquals(BleConnectionState.CONNECTED, terminal.getBleConnectionState())
        listener.events.clear()
    }

    private fun lastError() = listener.errors.last()

    @Test
    fun connectsWithTheRightKeyAndReadsTheLockState() {
        scanAndConnect()

        assertEquals(listOf<Any>("connected", BleAction.GET_LOCK_STATE), listener.events.filter { it !is BleSignalStrength })
        assertEquals(BleConnectionState.CONNECTED, terminal.getBleConnectionState())
        assertEquals(LockState.LOCKED, terminal.lockState)
    }

    @Test
    fun wrongKeyIsRefusedAndTheLinkDropped() {
        vehicle = VehicleTerminal(ID, "00:11:22:AA:BB:DD", KEY.reversed().toHex())
        scanAndConnect()

        assertEquals(listOf<BleError>(BleError.KeyInvalid), listener.errors)
        assertFalse(listener.events.contains("connected"))
        assertEquals(BleConnectionState.DISCONNECTED, terminal.getBleConnectionState())
    }

    @Test
    fun missingOrMalformedKeyStopsBeforeScanning() {
        terminal.removeAuthKey()
        terminal.scanAndConnectToPeripheral()
        terminal.saveAuthKey(KEY.drop(2))
        terminal.scanAndConnectToPeripheral()
        terminal.saveAuthKey("zz" + KEY.drop(2))
        terminal.scanAndConnectToPeripheral()

        assertEquals(listOf(BleError.KeyNotFound, BleError.KeyInvalid, BleError.KeyInvalid), listener.errors)
    }

    @Test
    fun noTerminalInRangeIsReportedAfterTheTimeout() {
        terminal.scanAndConnectToPeripheral(3000L)
        idle(2)
        assertTrue(listener.errors.isEmpty())
        idle(2)

        assertEquals(listOf<BleError>(BleError.TerminalNotFound), listener.errors)

        terminal.scanAndConnectToPeripheral()
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
        }
        idle(1)
        assertEquals(listOf<BleError>(BleError.TerminalNotFound, BleError.TerminalNotFound), listener.errors)
    }

    @Test
    fun droppedLinkIsReportedAndItsGattClosed() {
        connect()
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
        shadowOf(device).simulateGattConnectionChange(GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED)
        idle(1)

        assertEquals(listOf<BleError>(BleError.TerminalNotFound), listener.errors)
        assertEquals(BleConnectionState.DISCONNECTED, terminal.getBleConnectionState())
        assertTrue(shadowOf(device).bluetoothGatts.all { shadowOf(it).isClosed })
    }

    @Test
    fun phoneChecksComeBeforeScanning() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        terminal.scanAndConnectToPeripheral()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        terminal.scanAndConnectToPeripheral()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        terminal.scanAndConnectToPeripheral()
        idle(1)

        assertEquals(
            listOf(BleError.BluetoothUnsupported, BleError.BluetoothUnauthorized, BleError.LocationUnauthorized),
            listener.errors
        )
    }

    @Test
    fun lockAndUnlockChangeTheVehicleAndTheLockState() {
        connect()
        terminal.sendAction(BleAction.UNLOCK)
        idle(3)
        assertEquals(BleAction.UNLOCK, listener.events.last())
        assertEquals(LockState.UNLOCKED, terminal.lockState)
        assertEquals(LockState.UNLOCKED, vehicle.lockState)

        terminal.sendAction(BleAction.LOCK)
        idle(3)
        assertEquals(BleAction.LOCK, listener.events.last())
        assertEquals(LockState.LOCKED, terminal.lockState)
    }

    @Test
    fun refusalsMapToTheirTerminalErrorsAndKeepTheLink() {
        connect()
        val refusals = listOf("X" to CtgError.NoKey, "V" to CtgError.NoScript, "F" to CtgError.ScriptFail, "?" to CtgError.Fail(8))
        for ((answer, expected) in refusals) {
            vehicle.refuseNext(answer)
            terminal.sendAction(BleAction.UNLOCK)
            idle(3)

            val error = lastError() as BleError.CtgError
            assertEquals(answer, expected.errorCode, error.errorCode)
            assertEquals(answer, expected.actionCode, error.actionCode)
        }
        assertEquals(BleInternalCommand.UNLOCK_VEHICLE.commandId.toInt(), lastError().actionCode)
        assertEquals(BleConnectionState.CONNECTED, terminal.getBleConnectionState())
        assertEquals(LockState.LOCKED, vehicle.lockState)
    }

    @Test
    fun silenceTimesOutAndActionsNeedALink() {
        terminal.sendAction(BleAction.HORN)
        assertEquals(listOf<BleError>(BleError.NotConnected), listener.errors)

        connect()
        terminal.sendAction(BleAction.HORN)
        terminal.sendAction(BleAction.HEADLIGHT)
        idle(12)
        assertEquals(listOf<Any>(BleAction.HORN, BleAction.HEADLIGHT), listener.events.filter { it !is BleSignalStrength })

        vehicle.staySilentNext()
        terminal.sendAction(BleAction.HORN)
        idle(12)
        assertEquals(CtgError.Timeout.errorCode, lastError().errorCode)
    }

    @Test
    fun vehicleStatsAreParsedFromTheReadings() {
        connect()
        vehicle.readings = listOf(2500, 40, 7, 3000, 90, 1, 2, 0, 1, 9, 0, 1, 0, 1, 0, 1)
        terminal.sendAction(BleAction.VEHICLE_GET_CONFIG)
        idle(3)

        val expected = GetVehicleStats(12, 40, 3000, 90, true, "right", false, true, false, true, false, true, false, true)
        assertEquals(listOf<Any>(expected), listener.events.filter { it !is BleSignalStrength })

        vehicle.readings = listOf(2500, 40, 7)
        terminal.sendAction(BleAction.VEHICLE_GET_CONFIG)
        idle(3)
        assertEquals(CtgError.Unsuccessful.errorCode, lastError().errorCode)
    }

    @Test
    fun vehicleStatusGivesTheLensCover() {
        connect()
        vehicle.status = "1"
        terminal.sendAction(BleAction.VEHICLE_GET_STATUS)
        idle(3)

        assertEquals(GetVehicleStatus(ccLensCover = true), listener.events.last { it is GetVehicleStatus })
    }

    @Test
    fun signalStrengthIsReportedWhileConnected() {
        scanAndConnect()
        val deadline = System.currentTimeMillis() + 5000
        while (!listener.events.contains(BleSignalStrength.STRONG) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }

        assertTrue(listener.events.contains(BleSignalStrength.STRONG))
    }

    @Test
    fun disconnectAndBluetoothOffEndTheLink() {
        connect()
        terminal.disconnect()
        idle(1)
        assertEquals(listOf<Any>("disconnected"), listener.events.filter { it !is BleSignalStrength })
        assertEquals(BleConnectionState.DISCONNECTED, terminal.getBleConnectionState())
        assertEquals(LockState.UNKNOWN, terminal.lockState)

        listener.events.clear()
        connect()
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        idle(1)
        assertEquals(setOf<Any>("disconnected", BleError.BluetoothDisabled), listener.events.filter { it !is BleSignalStrength }.toSet())
        assertEquals(BleConnectionState.DISCONNECTED, terminal.getBleConnectionState())
    }

    companion object {
        private const val ID = "CTG001"
        private const val ADDRESS = "00:11:22:AA:BB:CC"
        private const val GATT_CONN_TIMEOUT = 8
        private const val KEY = "00112233445566778899aabbccddeeff0f1e2d3c4b5a69788796a5b4c3d2e1f0"
    }
}
