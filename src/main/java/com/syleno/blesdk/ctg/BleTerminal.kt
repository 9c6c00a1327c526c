/*
 * Manages one vehicle terminal over BLE, named by terminalId. It keeps that terminal's auth key
 * encrypted in Prefs, scans for a peripheral with that name, connects to it, and passes actions
 * and responses between the app and the peripheral. scanAndConnectToPeripheral checks the stored
 * key, registers an adapter-state receiver and starts a scan. The scan callback connects the found
 * peripheral using blePeripheralCallback. That callback sets currentPeripheral and lockState,
 * which sendAction and getBleConnectionState read, and posts most events to bleListener on the
 * main thread. saveAuthKey must succeed before a scan can start.
 */
package com.syleno.blesdk.ctg

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.syleno.blesdk.bluetooth.BleCentral
import com.syleno.blesdk.bluetooth.BleCentralCallback
import com.syleno.blesdk.bluetooth.BleInternalCommand
import com.syleno.blesdk.bluetooth.BlePeripheral
import com.syleno.blesdk.bluetooth.BlePeripheralCallback
import com.syleno.blesdk.bluetooth.BleResponse
import com.syleno.blesdk.bluetooth.toLockState
import com.syleno.blesdk.enumerations.BleAction
import com.syleno.blesdk.enumerations.BleConnectionState
import com.syleno.blesdk.enumerations.BleError
import com.syleno.blesdk.enumerations.BleSignalStrength
import com.syleno.blesdk.enumerations.CtgError
import com.syleno.blesdk.enumerations.GetVehicleStats
import com.syleno.blesdk.enumerations.GetVehicleStatus
import com.syleno.blesdk.enumerations.LockState
import com.syleno.blesdk.utils.KeyStoreEncryption
import com.syleno.blesdk.utils.Logger
import com.syleno.blesdk.utils.Prefs
import com.syleno.blesdk.utils.toHex

class BleTerminal(private val context: Context, val terminalId: String) {

    private val bleCentral: BleCentral
    private var currentPeripheral: BlePeripheral? = null
    /**
     * Every call through this listener is null-safe, so events are dropped while it is unset.
     */
    var bleListener: BleListener? = null
    /**
     * Changes only on a VehicleState notification, and is reset to UNKNOWN on disconnect or on a
     * KeyInvalid peripheral error.
     */
    var lockState: LockState = LockState.UNKNOWN
        private set
    /**
     * Holds the timeout last passed to scanAndConnectToPeripheral, so that connect uses the same
     * limit for the connection attempt as for the scan.
     */
    private var timeout = 10000L

    init {
        bleCentral = BleCentral(context)
        // Prefs must be built before any key read or write, because every key access goes through
        // it.
        initSharedPreferences(context)
    }

    /**
     * No stored key reports KeyNotFound, and a key whose length is not exactly 64 characters
     * reports KeyInvalid. For example, a 63-character key stops here without scanning. Only a
     * valid key updates timeout, registers the receiver and starts the scan.
     */
    fun scanAndConnectToPeripheral(timeout: Long = 10000L) {
        val key = getAuthKey()
        try {
            if (key.isNullOrEmpty()) {
                bleListener?.onError(BleError.KeyNotFound)
            } else if (key.length != 64) {
                bleListener?.onError(BleError.KeyInvalid)
            } else {
                this.timeout = timeout
                val hexKey = key.toHex()
                registerReceiver()
                bleCentral.scanPeripheralByNames(
                    listOf(terminalId),
                    hexKey,
                    bleCentralCallback,
                    context,
                    timeout
                )
            }
        } catch (e: Exception) {
            // Exceptions from toHex, from registering the receiver or from starting the scan are
            // reported as KeyInvalid; getAuthKey runs outside this try, so its exceptions are not
            // caught here.
            e.printStackTrace()
            bleListener?.onError(BleError.KeyInvalid)
        }
    }

    fun disconnect() {
        // Locking on bleCentral keeps concurrent calls, such as one from the adapter receiver,
        // from interleaving their stop, disconnect and unregister steps.
        synchronized(bleCentral) {
            bleCentral.stopScan()
            bleCentral.disconnect()
            // Unregistering a receiver that is not registered throws, but unRegisterReceiver
            // swallows that, so repeated disconnect calls are tolerated.
            unRegisterReceiver()
        }
    }

    fun sendAction(action: BleAction) {
        // CONNECTING also passes this check, so a command can be handed to currentPeripheral
        // before the link is fully up.
        when (getBleConnectionState()) {
            BleConnectionState.DISCONNECTED -> bleListener?.onError(BleError.NotConnected)
            else -> {
                currentPeripheral?.sendCommand(toBleCommand(action))
            }
        }
    }

    fun removeAuthKey() {
        // Key entries are the prefix plus terminalId, so each terminal keeps its own key; success
        // is reported even if nothing was stored.
        Prefs.remove(GETGO_AUTH_KEY + terminalId)
        bleListener?.onRemoveAuthKeySuccess()
    }

    fun hasKey(): Boolean {
        val key = getAuthKey()
        // Decrypts the stored key to check it, and a blank result counts as no key.
        return key != null && key.isNotBlank()
    }

    fun getBleConnectionState(): BleConnectionState {
        // A null peripheral gives DISCONNECTED, and any bluetoothState other than connected or
        // connecting also maps to DISCONNECTED.
        return currentPeripheral?.bluetoothState?.mapToBleConnectionState() ?: BleConnectionState.DISCONNECTED
    }

    private fun Int.mapToBleConnectionState(): BleConnectionState {
        return when (this) {
            BluetoothProfile.STATE_CONNECTED -> BleConnectionState.CONNECTED
            BluetoothProfile.STATE_CONNECTING -> BleConnectionState.CONNECTING
            else -> BleConnectionState.DISCONNECTED
        }
    }

    fun saveAuthKey(key: String) {
        // Only an empty key is rejected here; the length is not checked, so a key that will later
        // fail the 64-character check can still be saved.
        if (key.isEmpty()) {
            bleListener?.onError(BleError.SaveAuthKeyFailed)
        } else {
            try {
                encryptAndSaveKeyToSharedPref(key)
                bleListener?.onSaveAuthKeySuccess(this, key)
            } catch (e: Exception) {
                // An encryption or write failure reports SaveAuthKeyFailed, and
                // onSaveAuthKeySuccess is not called.
                e.printStackTrace()
                bleListener?.onError(BleError.SaveAuthKeyFailed)
            }
        }
    }

    private fun encryptAndSaveKeyToSharedPref(key: String) {
        // Only the KeyStoreEncryption output is written, never the key as passed in.
        val result = KeyStoreEncryption.encrypt(context, key)
        Prefs.putString(GETGO_AUTH_KEY + terminalId, result)
    }

    fun getAuthKey(): String? {
        return decryptKey()
    }

    private fun decryptKey(): String? {
        val encKey = Prefs.getString(GETGO_AUTH_KEY + terminalId, "")
        // A missing entry and an empty stored value both return null without calling decrypt.
        return if (encKey.isNotEmpty()) {
            KeyStoreEncryption.decrypt(context, encKey)
        } else {
            null
        }
    }

    private val bleCentralCallback = object : BleCentralCallback() {
        override fun onDiscoverPeripheral(peripheral: BlePeripheral) {}
        // Only this discovery leads to a connection; onDiscoverPeripheral ignores what it is
        // given.
        override fun onDiscoverSpecificPeripheral(peripheral: BlePeripheral) {
            connect(peripheral)
        }

        override fun onError(bleError: BleError) {
            // Scan errors are moved to the main thread before they reach bleListener.
            Handler(Looper.getMainLooper()).post {
                bleListener?.onError(bleError)
            }
        }
    }

    private val blePeripheralCallback = object : BlePeripheralCallback() {
        override fun onPeripheralConnected(peripheral: BlePeripheral) {
            // currentPeripheral is set only here, so sendAction has no target until this callback
            // has run.
            currentPeripheral = peripheral
            Handler(Looper.getMainLooper()).post {
                bleListener?.onTerminalConnected(this@BleTerminal)
            }
        }

        override fun onPeripheralDisconnected(peripheral: BlePeripheral) {
            currentPeripheral = null
            // Clearing lockState keeps a stale value from being reported after a reconnect.
            lockState = LockState.UNKNOWN
            Handler(Looper.getMainLooper()).post {
                bleListener?.onTerminalDisconnected(this@BleTerminal)
            }
        }

        override fun onPeripheralSignalUpdate(strength: BleSignalStrength) {
            // This is not posted through a Handler, so the listener runs on whatever thread
            // delivers the peripheral callback.
            bleListener?.onSignalStrength(strength)
        }

        override fun onPeripheralNotify(command: Byte, response: BleResponse) {
            if (response is BleResponse.VehicleState) {
                // lockState is updated before the post, so it already holds the new value when the
                // listener runs.
                lockState = response.toLockState()
            }
            // convertToAction returns null for ids it does not map, and in that case the listener
            // is not called.
            val action: BleAction? = convertToAction(command)
            Handler(Looper.getMainLooper()).post {
                action?.let { bleAction ->
                    bleListener?.onTerminalCommandResult(bleAction)
                }
            }
        }

        override fun onPeripheralWrite(
            peripheral: BlePeripheral,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
        }

        override fun onPeripheralGetVehicleStats(command: Byte, message: String) {
            // The message is read as pipe-separated integers, and indexes 2 and 9 are skipped.
            // Fewer than 16 fields, or any field that is not an integer, throws and becomes
            // CtgError Unsuccessful.
            val data = message.split("|")
            // Battery example: the field "2500" gives 2500 * 5 = 12500, and 12500 / 1000 = 12,
            // because integer division drops the remainder.
            try {
                //batteryStats : voltage/1000
                val vehicleStats = GetVehicleStats(
                    batteryVoltage = (data[0].toInt() * 5) / 1000,
                    vehicleSpeed = data[1].toInt(),
                    rpm = data[3].toInt(),
                    oilTmp = data[4].toInt(),
                    ignition = data[5].toInt() != 0,
                    turnSignal = when (data[6].toInt()) {
                        // Codes 0 to 3 become names; any other integer gives a null turnSignal
                        // rather than an error.
                        0 -> "off"
                        1 -> "left"
                        2 -> "right"
                        3 -> "both"
                        else -> null
                    },
                    parkingBrake = data[7].toInt() != 0,
                    brakePedal = data[8].toInt() != 0,
                    engineOil = data[10].toInt() != 0,
                    brakePad = data[11].toInt() != 0,
                    battery = data[12].toInt() != 0,
                    parkingLamp = data[13].toInt() != 0,
                    headLamp = data[14].toInt() != 0,
                    reverseGear = data[15].toInt() != 0
                )
                Handler(Looper.getMainLooper()).post {
                    bleListener?.onTerminalDidGetVehicleStats(
                        command,
                        vehicleStats
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post {
                    bleListener?.onError(BleError.CtgError(CtgError.Unsuccessful))
                }
            }
        }

        override fun onPeripheralGetVehicleStatus(command: Byte, message: String) {
            // Only the first field is read: 1 gives true, any other integer gives false, and a
            // value that is not an integer becomes CtgError Unsuccessful.
            val data = message.split("|")
            try {
                val vehicleStatus = GetVehicleStatus(
                    ccLensCover = data[0].toInt() == 1
                )
                Handler(Looper.getMainLooper()).post {
                    bleListener?.onTerminalDidGetVehicleStatus(command, vehicleStatus)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post {
                    bleListener?.onError(BleError.CtgError(CtgError.Unsuccessful))
                }
            }
        }

        override fun onError(bleError: BleError) {
            Logger.d(TAG, "Error: ${bleError::class.java.simpleName}")
            // Only KeyInvalid tears down the link and clears currentPeripheral and lockState;
            // every error, including this one, is still forwarded to bleListener.
            if (bleError is BleError.KeyInvalid) {
                disconnect()
                currentPeripheral = null
                lockState = LockState.UNKNOWN
            }
            Handler(Looper.getMainLooper()).post {
                bleListener?.onError(bleError)
            }
        }
    }

    private fun connect(peripheral: BlePeripheral) {
        // The callback is set before connect, so connection events from the first moment reach
        // blePeripheralCallback.
        peripheral.setPeripheralCallback(blePeripheralCallback)
        peripheral.connect(context, timeout)
    }

    private fun toBleCommand(action: BleAction): BleInternalCommand {
        // The when has no else branch, so every BleAction constant must be mapped here for the
        // code to compile.
        return when (action) {
            BleAction.LOCK -> BleInternalCommand.LOCK_VEHICLE
            BleAction.UNLOCK -> BleInternalCommand.UNLOCK_VEHICLE
            BleAction.UNLOCK_NOKEYFOB -> BleInternalCommand.VEHICLE_ACTION_3
            BleAction.HEADLIGHT -> BleInternalCommand.VEHICLE_ACTION_1
            BleAction.HORN -> BleInternalCommand.VEHICLE_ACTION_2
            BleAction.GET_LOCK_STATE -> BleInternalCommand.VEHICLE_LOCK_STATE
            BleAction.VEHICLE_GET_CONFIG -> BleInternalCommand.VEHICLE_GET_CONFIG
            BleAction.VEHICLE_GET_STATUS -> BleInternalCommand.VEHICLE_GET_STATUS
        }
    }

    private fun registerReceiver() {
        Logger.d(TAG, "Register Receiver")
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Listens only for adapter on and off changes; the receiver is registered on each valid
        // scan call.
        context.registerReceiver(bluetoothStateReceiver, filter)
    }

    private fun unRegisterReceiver() {
        try {
            context.unregisterReceiver(bluetoothStateReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // If the extra is missing, the ERROR default matches no branch, so nothing
                // happens.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    // The link is dropped while the adapter is still turning off, before the
                    // STATE_OFF error is reported.
                    BluetoothAdapter.STATE_TURNING_OFF -> {
                        /** disconnect peripheral */
                        disconnect()
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        bleListener?.onError(BleError.BluetoothDisabled)
                    }
                }
            }
        }
    }

    private fun convertToAction(command: Byte): BleAction? {
        // Reverses toBleCommand for responses; command ids not listed here, such as
        // VEHICLE_GET_STATUS's, return null.
        return when (command) {
            BleInternalCommand.LOCK_VEHICLE.commandId -> BleAction.LOCK
            BleInternalCommand.UNLOCK_VEHICLE.commandId -> BleAction.UNLOCK
            BleInternalCommand.VEHICLE_ACTION_3.commandId -> BleAction.UNLOCK_NOKEYFOB
            BleInternalCommand.VEHICLE_ACTION_1.commandId -> BleAction.HEADLIGHT
            BleInternalCommand.VEHICLE_ACTION_2.commandId -> BleAction.HORN
            BleInternalCommand.VEHICLE_LOCK_STATE.commandId -> BleAction.GET_LOCK_STATE
            BleInternalCommand.VEHICLE_GET_CONFIG.commandId -> BleAction.VEHICLE_GET_CONFIG
            else -> null
        }
    }

    private fun initSharedPreferences(context: Context) {
        // Sets up the Prefs store, named after the package and in private mode, that every key
        // read and write in this class uses.
        Prefs.Builder()
            .setContext(context)
            .setMode(Context.MODE_PRIVATE)
            .setPrefsName(context.packageName)
            .setUseDefaultSharedPreference(true)
            .build()
    }

    companion object {
        private const val TAG = "BleTerminal"
        /**
         * Joined with terminalId to form each terminal's key entry name in Prefs.
         */
        private const val GETGO_AUTH_KEY = "GETGO_AUTH_KEY_"
    }
}
