package com.syleno.blesdk.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.CountDownTimer
import com.syleno.blesdk.enumerations.BleError
import com.syleno.blesdk.utils.Logger
import com.syleno.blesdk.utils.areLocationServicesEnabled
import com.syleno.blesdk.utils.checkBluetoothPermission
import com.syleno.blesdk.utils.hasBlePermissions
import com.syleno.blesdk.utils.hasLocationPermissions
import java.util.concurrent.ConcurrentHashMap

/**
 * Scans for peripherals and caches connected ones by device address, so the same address reuses
 * one BlePeripheral.
 */
class BleCentral internal constructor(private val context: Context) {

    // Private members
    private val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    // Looking for multiple peripheral devices with name
    internal var searchedPeripheralNames: List<String> = listOf()

    // Bluetooth Central Callback for listening discovered output
    internal var bleCentralCallback: BleCentralCallback? = null

    // Private flag for checking status of scanning devices
    private var isScanning = false

    // Auth key handed to every created peripheral
    private var authKey: ByteArray = ByteArray(0)

    // Peripheral Cache Maps. Maps the device address to the BlePeripheral object.
    private val connectedPeripherals = ConcurrentHashMap<String, BlePeripheral>()

    // Scan timer countdown / default timeout is 10 seconds
    private var scanTimer: CountDownTimer? = null
    /**
     * Overwritten by each accepted scan's timeout.
     */
    private var scanTimerDuration = 10000L

    companion object {
        internal const val TAG = "BleCentral"
    }

    /**
     * Disconnect all connected BLE peripherals
     */
    fun disconnect() {
        Logger.d(TAG, "Disconnecting ..")
        // Every peripheral is told to disconnect before the cache is cleared; clearing does not
        // wait for onDisconnected.
        synchronized(connectedPeripherals) {
            for ((_, value) in connectedPeripherals) {
                value.disconnect()
            }
            connectedPeripherals.clear()
        }
    }

    /**
     * Scan BLE Peripherals by the name of the peripheral devices
     * @names: the list of name of peripheral devices that are intended for discovery
     * @authKey: auth key handed to the created peripherals
     * @bleCentralCallback: BLE Central callback (see [BleCentralCallback])
     * @context: context used for the feature and permission checks
     * @timeout: scan timeout in milliseconds
     */
    fun scanPeripheralByNames(
            names: List<String>,
            authKey: ByteArray,
            bleCentralCallback: BleCentralCallback,
            context: Context,
            timeout: Long){

        // Prevent scanning when scanner is running
        if (isScanning) {
            // A second call while scanning is ignored and gets no callback.
            Logger.d(TAG, "Your device is currently on scanning state ...")
            return
        }

        // check if BLE is supported on the device and fail early if it isn't
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Checks run in order (feature, BLE permission, location), and only the first failure
            // is reported.
            bleCentralCallback.onError(BleError.BluetoothUnsupported)
            return
        }

        // Check if all permissions are granted before scanning
        if (!context.hasBlePermissions()) {
            bleCentralCallback.onError(BleError.BluetoothUnauthorized)
            return
        }

        // Check if device has location services enabled
        val hasLocationPermission = context.hasLocationPermissions()

        // Both location permission and enabled location services are required; either missing
        // reports LocationUnauthorized.
        if (!hasLocationPermission || !context.areLocationServicesEnabled()) {
            bleCentralCallback.onError(BleError.LocationUnauthorized)
            return
        }

        // State is stored only after all checks pass, so a rejected call keeps the previous names,
        // key and callback.
        searchedPeripheralNames = names
        scanTimerDuration = timeout
        this.authKey = authKey
        this.bleCentralCallback = bleCentralCallback

        // Start scanning devices ..
        Logger.d(
                TAG,
                "Start scanning ${names} ... "
        )
        startScan()
    }

    /**
     * Stop scanner and cancel scanner timer
     */
    fun stopScan() {
        Logger.d(TAG, "Stop scanning devices")
        // Cancel the countdown timer.
        scanTimer?.run {
            isScanning = false
            cancel()
            Logger.d(TAG, "Stop scanning devices, cancel countdown")
        }

        // Without permission the scanner is left running and only the error is reported.
        context.checkBluetoothPermission({
            bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
        }) {
            bleCentralCallback?.onError(BleError.BluetoothUnauthorized)
        }
    }

    /**
     * Start BLE scanner
     */
    private fun startScan() {
        context.checkBluetoothPermission({
            bluetoothAdapter.bluetoothLeScanner?.startScan(scanCallback)
            // The timer and the scanning flag are set only when permission is granted.
            startScanTimer()
            isScanning = true
        }) {
            bleCentralCallback?.onError(BleError.BluetoothUnauthorized)
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // An empty name list reports every result and never stops early, so the timer still
            // ends the scan with TerminalNotFound.
            if (searchedPeripheralNames.isEmpty()) {
                // Discover all BLE devices..
                val peripheral = createPeripheral(result.device.address)
                bleCentralCallback?.onDiscoverPeripheral(peripheral)
            } else { // Scanning for specific devices by names..
                context.checkBluetoothPermission({
                    // The scan stops after the first name match, so one specific peripheral is
                    // reported per scan.
                    if (searchedPeripheralNames.contains(result.device.name)) {
                        val peripheral = createPeripheral(result.device.address)
                        bleCentralCallback?.onDiscoverSpecificPeripheral(peripheral)
                        Logger.d(TAG, "reach scan call back")
                        stopScan()
                    }
                }) {
                    bleCentralCallback?.onError(BleError.BluetoothUnauthorized)
                }
            }
        }

        // The failure ends the scan as its timeout would, with TerminalNotFound.
        override fun onScanFailed(errorCode: Int) {
            Logger.d(TAG, "Scan failed because of ${scanErrorToString(errorCode)}")
            bleCentralCallback?.onError(BleError.TerminalNotFound)
            stopScan()
        }
    }

    private val internalConnectionCallback = object : BlePeripheral.InternalConnectionCallback {
        override fun onConnected(peripheral: BlePeripheral) {
            // Cache the peripheral if it is not cached yet
            if (!connectedPeripherals.containsKey(peripheral.device.address)) {
                connectedPeripherals[peripheral.device.address] = peripheral
            }
        }

        override fun onDisconnected(peripheral: BlePeripheral) {
            // Should only clean up peripherals if the current peripheral is in the cache
            if (connectedPeripherals.containsKey(peripheral.device.address)) {
                connectedPeripherals.remove(peripheral.device.address)
            }
        }
    }

    private fun startScanTimer() {
        scanTimer = object : CountDownTimer(scanTimerDuration, 1000L) {
            override fun onTick(millisLeft: Long) {
                Logger.d(TAG, "Countdown ${millisLeft / 1000}s")
            }

            override fun onFinish() {
                Logger.d(TAG, "End countdown")
                // The timeout is reported before stopping, and only when no match stopped the scan
                // earlier.
                bleCentralCallback?.onError(BleError.TerminalNotFound)
                stopScan()
            }
        }.start()
    }

    @Throws(IllegalArgumentException::class)
    internal fun createPeripheral(address: String): BlePeripheral {

        // A cached peripheral is returned as is, keeping the auth key it was created with.
        var peripheral = connectedPeripherals[address]

        // Validation requires uppercase hex, e.g. "00:11:22:AA:BB:CC"; "aa:bb:..." throws.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw IllegalArgumentException(
                    "$address is not a valid bluetooth address. Make sure all " +
                            "alphabetic characters are uppercase."
            )
        }

        if (peripheral == null) {
            // The new peripheral is not cached here; it enters the cache only once onConnected
            // fires.
            peripheral =
                    BlePeripheral(bluetoothAdapter.getRemoteDevice(address), internalConnectionCallback, authKey)
        }

        return peripheral
    }

    /**
     * Text is only for logging; unlisted codes become "UNKNOWN".
     */
    private fun scanErrorToString(errorCode: Int): String {
        return when (errorCode) {
            ScanCallback.SCAN_FAILED_ALREADY_STARTED -> "ALREADY STARTED"
            ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "APPLICATION REGISTRATION FAILED"
            ScanCallback.SCAN_FAILED_INTERNAL_ERROR -> "INTERNAL ERROR"
            ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "FEATURE UNSUPPORTED"
            else -> "UNKNOWN"
        }
    }
}
