package com.syleno.blesdk.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import com.syleno.blesdk.demokey.toByteArray
import com.syleno.blesdk.enumerations.BleError
import com.syleno.blesdk.enumerations.BleSignalStrength
import com.syleno.blesdk.enumerations.CtgError
import com.syleno.blesdk.utils.Logger
import com.syleno.blesdk.utils.toHex
import java.security.SecureRandom
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.math.roundToInt

/**
 * This class contains helper functions to send and receive data from and to the CTG device.
 *
 * @property device instance of [BluetoothDevice] that the peripheral instance is connected to
 * @property writeCharacteristic BLE write characteristic
 * @property notifyCharacteristic BLE notify characteristic
 * @property authKey authentication key needed to connect to the peripheral
 * @property packetCreator contains logic to create,encrypt, and decrypt packets
 * @property services BLE services of a BLE device
 * @property internalConnectionCallback callback that notifies other components within the system whether the device is connected or disconnected
 * @property bluetoothState connected device's [BluetoothProfile] connection state
 * @property deviceState SDK specific device state
 * @property chunkResponse used to accumulate a packet in case the CTG device sends a packet in several chunks
 * @property commandTimerDuration duration of timeout
 * @property commandTimer counts down the timeout of the commands sent to the CTG device
 */
class BlePeripheral(
    val device: BluetoothDevice,
    private val internalConnectionCallback: InternalConnectionCallback,
    private val authKey: ByteArray
) {
    companion object {
        internal const val TAG = "BlePeripheral"
        private const val CHAR_CLIENT_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"  //standard UUID to receive a response from the CTG device
        /**
         * Each BLE write carries at most this many bytes of the encoded packet.
         */
        private const val MAX_CHUNK_SIZE = 18
        private const val SEND_CHUNK_DELAY = 500L //delay between sending chunks
        private const val VEHICLE_STATE_RETRY = 3 //the number of times to retry to request for the vehicle's lock state
        /**
         * Heartbeat period in ms.
         */
        private const val HEARTBEAT_TIMER_DURATION = 7000L
    }

    private val packetCreator = PacketCreator()
    private var bluetoothGatt: BluetoothGatt? = null
    private var timer: Timer? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var services: List<BluetoothGattService> = listOf()
    private var deviceState: PeripheralState = PeripheralState.DISCONNECTED
    private var chunkResponse: ByteArray = byteArrayOf()
    /**
     * Command timeout in ms, until connect() replaces it with the caller's value.
     */
    private var commandTimerDuration = 10000L
    private var commandTimer: CountDownTimer? = null

    /**
     * connection status of the device
     */
    var bluetoothState: Int = BluetoothProfile.STATE_DISCONNECTED
        private set

    /**
     * BLE callback that dispatches all event callbacks as defined in [BlePeripheralCallback]
     */
    internal var blePeripheralCallback: BlePeripheralCallback? = null

    /**
     * used to store the command executed to tell between
     * lock vehicle command vs unlock vehicle command vs
     * vehicle lock state command
     */
    private var preLockStateCommand: BleInternalCommand? = null

    /**
     * used to store the current retry count to get lock state.
     * this is limited only to 3 retries at Peripheral level.
     */
    private var currentStateRetryCounter = 0

    /**
     * Random data for the current authentication handshake, null between handshakes.
     */
    private var randomData: ByteArray? = null

    /**
     * refresh to reflect the updated state of a device
     */
    private val bluetoothGattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        /**
         * Is triggered after the connection to a device or from a device has been established
         *
         * @param gatt BLE connection to GATT server
         * @param status status of attempt action
         * @param newState current connection state of CTG device
         */
        @SuppressLint("LogNotTimber")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Recorded before the status check, so bluetoothState follows the stack even when the
            // attempt failed.
            bluetoothState = newState

            // `status` holds info about an attempt action.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        Logger.d(TAG, "Peripheral is connected")
                        onSuccessfullyConnected()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        Logger.d(TAG, "Peripheral is disconnected")
                        onSuccessfullyDisconnected()
                    }
                    BluetoothProfile.STATE_DISCONNECTING -> {
                        deviceState = PeripheralState.DISCONNECTING
                        Logger.d(TAG, "Peripheral is disconnecting")
                    }
                    BluetoothProfile.STATE_CONNECTING -> Logger.d(TAG, "Peripheral is connecting")

                    // No need to do anything if an unknown new state is received.
                    else -> Logger.d(TAG, "Unknown state")
                }
            } else {
                /// Nothing to report if terminal is already disconnected
                if (deviceState == PeripheralState.DISCONNECTED) {
                    return
                }
                // The failed link is released as on a normal disconnect: heartbeat stopped, GATT
                // closed, so a later connect opens the only GATT.
                deviceState = PeripheralState.DISCONNECTED
                timer?.cancel()
                timer = null
                bluetoothGatt?.close()
                bluetoothGatt = null
                // The pending command timeout is cancelled so the caller doesn't get a Timeout
                // error after TerminalNotFound.
                if (commandTimer != null) {
                    commandTimer?.cancel()
                    commandTimer = null
                    Logger.e(TAG, "End countdown")
                }
                blePeripheralCallback?.onError(BleError.TerminalNotFound)
            }
        }

        /**
         * Is triggered after its existence has been discovered on the remote device
         *
         * @param gatt BLE connection to GATT server
         * @param status status of attempt action
         */
        @SuppressLint("LogNotTimber")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Logger.d(TAG, "Service discovery failed $status")
                return
            }
            services = gatt.services.map { it }

            // enables notifications for the responses of the CTG device
            enableNotification()
            // If device.name is null, the String overload logs and sends nothing, so the handshake
            // does not start.
            sendCommand(
                BleInternalCommand.CONNECT,
                device.name
            )
        }

        /**
         * Is triggered after a given characteristic has been written successfully
         *
         * @param gatt BLE connection to GATT server
         * @param characteristic characteristic that has been written to
         * @param status BLE gatt attempt result
         */
        @SuppressLint("LogNotTimber")
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d(TAG, "Write success")
            }
            // Forwarded whatever the status, so the listener sees failed writes too.
            blePeripheralCallback?.onPeripheralWrite(
                this@BlePeripheral,
                characteristic,
                status
            )
        }

        /**
         * Is triggered whenever the data from the remote device has been received by the Android Bluetooth stack
         *
         * @param gatt BLE connection to GATT server
         * @param characteristic characteristic that has been updated as a result of a remote characteristic notification
         */
        @SuppressLint("LogNotTimber")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // Notifications are appended until packetCreator reports a complete packet. Only then
            // is it decoded, and the buffer is cleared for the next packet.
            chunkResponse += characteristic.value
            if (packetCreator.isComplete(chunkResponse)) {
                val (command, message) = packetCreator.decode(chunkResponse)
                val response = String(message)
                when {
                    // Once the peripheral is CONNECTED, auth-command replies are dropped. In
                    // particular, the CONNECT replies to each heartbeat are never handled.
                    isAuthCommand(command) && deviceState != PeripheralState.CONNECTED -> handleAuthCommand(
                        command,
                        response
                    )
                    !isAuthCommand(command) -> handleNonAuthCommand(command, response)
                }
                chunkResponse = byteArrayOf()
            }
        }

        /**
         * Is triggered once we successfully write a [BluetoothGattDescriptor] to the BLE characteristic
         *
         * @param gatt BLE connection to GATT server
         * @param descriptor it has been updated
         * @param status BLE gatt attempt result
        */
        @SuppressLint("LogNotTimber")
        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            Logger.d(TAG, "Set notification on")
        }

        /**
         * Is triggered whenever the signal strength of the remote device has been read
         *
         * @param gatt BLE connection to GATT server
         * @param rssi signal strength communicated with the CTG device
         * @param status BLE gatt attempt result
         */
        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            blePeripheralCallback?.onPeripheralSignalUpdate(getSignalStrength(rssi))
        }
    }

    /**
     * Request BLE connection to GATT Server hosted on CTG device
     *
     * @param context Activity or application context to allow access to application-specific resources and classes
     * @param timeout duration of timeout
     */
    fun connect(context: Context, timeout: Long) {
        commandTimerDuration = timeout
        // Only a fully disconnected peripheral opens a GATT link. The state is set to CONNECTING
        // at once so a repeated call can't open a second one. autoConnect is false, so this is a
        // direct connection attempt.
        if (bluetoothState == BluetoothProfile.STATE_DISCONNECTED) {
            Logger.d(TAG, "Connecting peripheral ${device.name} ...")
            bluetoothState = BluetoothProfile.STATE_CONNECTING
            deviceState = PeripheralState.CONNECTING
            bluetoothGatt = device.connectGatt(context, false, bluetoothGattCallback)
        } else Logger.d(
            TAG,
            "Peripheral ${device.name} is still connected"
        )
    }

    /**
     * Disconnect BLE connection to GATT Server hosted on CTG device
     */
    @SuppressLint("LogNotTimber")
    fun disconnect() {
        // The heartbeat is stopped first so it cannot send CONNECT on a link that is going away.
        timer?.cancel()
        timer = null
        // While a link is up or being set up, only disconnect() is called here. close(), clearing
        // the callback and the disconnect events happen in onSuccessfullyDisconnected when the
        // stack reports STATE_DISCONNECTED.
        if (bluetoothState == BluetoothProfile.STATE_CONNECTED ||
            bluetoothState == BluetoothProfile.STATE_CONNECTING
        ) {
            Logger.d(
                TAG,
                "Disconnecting peripheral ${device.name} ..."
            )
            bluetoothState = BluetoothProfile.STATE_DISCONNECTED
            bluetoothGatt?.disconnect()
            services = listOf()
        } else {
            // No disconnect event is expected in this state, so the GATT is closed and the
            // callback dropped right away.
            deviceState = PeripheralState.DISCONNECTED
            bluetoothState = BluetoothProfile.STATE_DISCONNECTED
            bluetoothGatt?.disconnect()
            bluetoothGatt?.close()
            bluetoothGatt = null
            services = listOf()
            blePeripheralCallback = null
        }
    }

    /**
     * Sends messages to the connected CTG device
     *
     * @param action defines the action/purpose of the command sent to the CTG device
     * @param message the administrative commands to interact with the device
     */
    fun sendCommand(
        action: BleInternalCommand,
        message: String?
    ) {
        // A null message is logged and not sent.
        if (message != null) {
            sendCommand(action, message.toByteArray())
        } else Logger.d(TAG, "Terminal connection failed")
    }

    /**
     * Sends messages to the connected CTG device
     *
     * @param action defines the action/purpose of the command sent to the CTG device
     * @param message given as a byte array
     */
    @SuppressLint("LogNotTimber")
    fun sendCommand(action: BleInternalCommand, message: ByteArray = byteArrayOf()) {
        Logger.d(TAG, "Action sent ${action.name}")
        // CONNECT never arms the timeout. The initial handshake and every heartbeat send CONNECT,
        // so heartbeats don't produce Timeout errors.
        if (action != BleInternalCommand.CONNECT) startCommandTimer()
        val encodedPacket = packetCreator.create(action, message)
        // The chunk count is the rounded ratio, and the loop below is inclusive, so it covers the
        // whole packet. A 40-byte packet gives 40 / 18 = 2.22, which rounds to 2, so indices 0..2
        // send bytes 0-18, 18-36 and 36-40. A packet of 18 bytes or fewer gives 0, which means a
        // single write.
        val chunks =
            if (encodedPacket.size > MAX_CHUNK_SIZE) {
                (encodedPacket.size / MAX_CHUNK_SIZE.toFloat()).roundToInt()
            } else 0

        (0..chunks).forEach { ind ->
            val chunkFrom = ind * MAX_CHUNK_SIZE
            // the rounded chunk count may point at or past the end of the packet
            if (chunkFrom >= encodedPacket.size) return@forEach
            val chunkTo = if (chunkFrom + MAX_CHUNK_SIZE > encodedPacket.size) {
                encodedPacket.size
            } else chunkFrom + MAX_CHUNK_SIZE

            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                // The slice is taken when the delayed block runs, from the packet captured for
                // this call.
                val chunk = encodedPacket.copyOfRange(chunkFrom, chunkTo)
                write(chunk)
            }, SEND_CHUNK_DELAY * (1 + ind))
        }
    }

    /**
     * Gets encoded packets ready to be transferred from the app to the CTG device through BLE transmissions
     *
     * @param packet encoded packet
     */
    private fun write(
        packet: ByteArray
    ) {
        // If no write characteristic is found, the chunk is dropped without error.
        getWriteCharacteristic()?.apply {
            value = packet
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            bluetoothGatt?.writeCharacteristic(this)
        }
    }

    /**
     * reference for sending BLE messages to a connected GATT Server hosted on a CTG device
     */
    private fun getWriteCharacteristic(): BluetoothGattCharacteristic? {
        if (writeCharacteristic != null) return writeCharacteristic
        // The properties mask must equal WRITE|NOTIFY exactly, not merely contain those bits. A
        // found characteristic is cached, and a null result is searched again on the next call.
        services.forEach { service ->
            writeCharacteristic = writeCharacteristic ?:
                service.characteristics.find { it.properties == BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY }
        }
        return writeCharacteristic
    }

    /**
     * Enables notification for the characteristic CTG device's GATT Server where we will receive the responses of the previously sent commands
     *
     */
    @SuppressLint("LogNotTimber")
    private fun enableNotification() {
        Logger.d(TAG, "Notification enabled")
        // Without a matching characteristic, notifications are never enabled and no responses will
        // arrive.
        val characteristic = getNotifyCharacteristic() ?: return
        bluetoothGatt?.setCharacteristicNotification(characteristic, true)
        characteristic.getDescriptor(UUID.fromString(CHAR_CLIENT_CONFIG)).apply {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        }.also {
            bluetoothGatt?.writeDescriptor(it)
        }
    }

    /**
     * Gets notifyCharacteristic which is listening for notifications whenever a characteristic has changed its value
     *
     */
    private fun getNotifyCharacteristic(): BluetoothGattCharacteristic? {
        if (notifyCharacteristic != null) return notifyCharacteristic
        // The properties must equal READ|NOTIFY exactly. This is the characteristic whose CCC
        // descriptor gets enabled.
        services.forEach { service ->
            notifyCharacteristic = notifyCharacteristic ?:
                service.characteristics.find { it.properties == BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY }
        }
        return notifyCharacteristic
    }

    /**
     * Sends Heart beat to see if it can still connect with the CTG device
     */
    @SuppressLint("LogNotTimber")
    private fun sendConnectHeartbeat() {
        // The first heartbeat fires immediately, then one every 7 s on the Timer thread.
        // sendCommand moves the actual writes onto the main looper.
        timer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    Logger.d(TAG, "Send Heartbeat ${device.name}")
                    bluetoothGatt?.readRemoteRssi()
                    sendCommand(
                        BleInternalCommand.CONNECT,
                        device.name
                    )
                }
            }, 0L, HEARTBEAT_TIMER_DURATION)
        }
    }

    private fun isAuthCommand(command: Byte): Boolean {
        return listOf(
            BleInternalCommand.CONNECT,
            BleInternalCommand.VEHICLE_AUTH_1,
            BleInternalCommand.VEHICLE_AUTH_2,
            BleInternalCommand.DISCONNECT
        ).any { it.commandId == command }
    }

    /**
     * Identifies authentication commands to send and handle its corresponding response
     *
     * @param command defines the action/purpose of the command sent to the CTG device
     * @param message the administrative commands to interact with the device
     */
    @SuppressLint("LogNotTimber")
    private fun handleAuthCommand(command: Byte, message: String) {
        // One random value serves the whole handshake. It is created on the first auth reply, used
        // for both AUTH_1 and AUTH_2, and cleared after the AUTH_2 reply.
        if (randomData == null)
            randomData = generateRandomData()
        val internalCommand = command.toBleInternalCommand()
        val response = message.toBleResponse()
        if (internalCommand != BleInternalCommand.CONNECT) {
            stopCommandTimer()
        }
        // The AUTH_1 reply is not logged. Its message is hex-encoded and fed into encryptAuthV2.
        if (internalCommand != BleInternalCommand.VEHICLE_AUTH_1)
            Logger.d(TAG, "Authentication response $response for ${internalCommand?.name}")
        when (internalCommand) {
            BleInternalCommand.CONNECT -> {
                try {
                    if (response == BleResponse.Command.Success) {
                        sendCommand(
                            BleInternalCommand.VEHICLE_AUTH_1,
                            packetCreator.encryptAuthV1(
                                randomData!!,
                                authKey
                            )
                        )
                    } else {
                        deviceState = PeripheralState.DISCONNECTED
                        Logger.d(TAG, "Response Failed")
                        blePeripheralCallback?.onError(BleError.KeyInvalid)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    blePeripheralCallback?.onError(BleError.KeyInvalid)
                }
            }
            // AUTH_1 moves on to AUTH_2 whatever the reply's status; only AUTH_2's reply decides
            // success.
            BleInternalCommand.VEHICLE_AUTH_1 -> {
                try {
                    sendCommand(
                        BleInternalCommand.VEHICLE_AUTH_2,
                        packetCreator.encryptAuthV2(
                            randomData!!,
                            authKey,
                            message.toHex()
                        )
                    )
                    deviceState = PeripheralState.AUTHENTICATING
                } catch (e: Exception) {
                    e.printStackTrace()
                    blePeripheralCallback?.onError(BleError.KeyInvalid)
                }
            }
            BleInternalCommand.VEHICLE_AUTH_2 -> {
                if (response == BleResponse.Command.Success) {
                    // Order matters: CONNECTED must be set before the next replies arrive, so that
                    // heartbeat replies are ignored and the lock-state reply takes the non-auth
                    // path.
                    deviceState = PeripheralState.CONNECTED
                    sendConnectHeartbeat()
                    blePeripheralCallback?.onPeripheralConnected(this)
                    sendCommand(BleInternalCommand.VEHICLE_LOCK_STATE)
                } else {
                    deviceState = PeripheralState.DISCONNECTED
                    Logger.d(TAG, "Response Failed")
                    blePeripheralCallback?.onError(BleError.KeyInvalid)
                }
                // Cleared on both success and failure, so every new handshake gets fresh random
                // data.
                randomData = null
            }
            // other commands need no handling
            else -> {
            }
        }
    }

    /**
     * Identifies administrative commands to send and handle its corresponding response
     *
     * @param command defines the action/purpose of the command sent to the CTG device
     * @param message the administrative commands to interact with the device
     */
    @SuppressLint("LogNotTimber")
    private fun handleNonAuthCommand(command: Byte, message: String) {
        val response = message.toBleResponse()
        val internalCommand = command.toBleInternalCommand()
        // Every non-auth reply ends the current timeout. Each sendCommand other than CONNECT
        // starts a new one.
        stopCommandTimer()
        Logger.d(TAG, "Response $response for ${internalCommand?.name} ")
        when (internalCommand) {
            BleInternalCommand.VEHICLE_LOCK_STATE -> {
                if (response is BleResponse.VehicleState) {
                    /**
                     * preLockStateCommand represents the actual command called by the caller,
                     * while [command] variable represents any of the following commands
                     * [BleInternalCommand.VEHICLE_LOCK_STATE]
                     * [BleInternalCommand.LOCK_VEHICLE]
                     * [BleInternalCommand.UNLOCK_VEHICLE]
                     */
                    val preLockCommand = preLockStateCommand?.commandId
                    // An Unknown state is re-requested up to 3 times while the counter goes 0, 1,
                    // 2. That makes at most 4 requests before Unknown is reported.
                    if (response is BleResponse.VehicleState.Unknown &&
                        currentStateRetryCounter < VEHICLE_STATE_RETRY) {
                        sendCommand(BleInternalCommand.VEHICLE_LOCK_STATE)
                        currentStateRetryCounter++
                    } else {
                        // After a lock or unlock, the caller sees the original command id with the
                        // resulting state, not VEHICLE_LOCK_STATE.
                        blePeripheralCallback?.onPeripheralNotify(
                            preLockCommand ?: command,
                            response
                        )
                        currentStateRetryCounter = 0
                        preLockStateCommand = null
                    }
                } else onConnectionFailed(internalCommand, response)
            }
            BleInternalCommand.UNLOCK_VEHICLE -> {
                if (response == BleResponse.Command.Success) {
                    // Remembered so the follow-up lock-state reply is reported as the unlock
                    // result.
                    preLockStateCommand = BleInternalCommand.UNLOCK_VEHICLE
                    sendCommand(BleInternalCommand.VEHICLE_LOCK_STATE)
                } else {
                    onConnectionFailed(internalCommand, response)
                }
            }
            BleInternalCommand.LOCK_VEHICLE -> {
                if (response == BleResponse.Command.Success) {
                    // Remembered so the follow-up lock-state reply is reported as the lock result.
                    preLockStateCommand = BleInternalCommand.LOCK_VEHICLE
                    sendCommand(BleInternalCommand.VEHICLE_LOCK_STATE)
                } else {
                    onConnectionFailed(internalCommand, response)
                }
            }
            BleInternalCommand.VEHICLE_GET_STATUS -> {
                // Status and config replies are passed on as the raw message, not as a parsed
                // BleResponse.
                blePeripheralCallback?.onPeripheralGetVehicleStatus(command, message)
            }
            BleInternalCommand.VEHICLE_GET_CONFIG -> {
                blePeripheralCallback?.onPeripheralGetVehicleStats(command, message)
            }
            else -> blePeripheralCallback?.onPeripheralNotify(command, response)
        }
    }

    @SuppressLint("LogNotTimber")
    private fun onSuccessfullyConnected() {
        // discoverServices only starts discovery. Notifications and the CONNECT handshake follow
        // in onServicesDiscovered.
        if (bluetoothGatt?.discoverServices() == true) {
            Logger.d(TAG, "Started discovery services ...")
        } else {
            Logger.d(TAG, "Discover services failed")
        }
        // Reports the GATT link only. The SDK-level success is onPeripheralConnected, after AUTH_2
        // succeeds.
        internalConnectionCallback.onConnected(this)
    }

    /**
     * The state is reset and the GATT released before listeners are told. The callback is then
     * cleared so no further events reach it, and the heartbeat is stopped.
     */
    private fun onSuccessfullyDisconnected() {
        deviceState = PeripheralState.DISCONNECTED
        bluetoothGatt?.close()
        bluetoothGatt = null
        internalConnectionCallback.onDisconnected(this)
        blePeripheralCallback?.onPeripheralDisconnected(this)
        blePeripheralCallback = null
        timer?.cancel()
        timer = null
    }

    private fun getSignalStrength(rssi: Int): BleSignalStrength {
        return when {
            // RSSI bands: -55 gives STRONG, -75 gives GOOD, and -90 or lower gives WEAK.
            rssi > -60 -> BleSignalStrength.STRONG
            rssi > -90 -> BleSignalStrength.GOOD
            else -> BleSignalStrength.WEAK
        }
    }

    private fun onConnectionFailed(bleError: BleError) {
        // Errors reported by the device (CtgError) keep the link. Any other error disconnects
        // before it is reported.
        if (bleError !is BleError.CtgError) disconnect()
        blePeripheralCallback?.onError(bleError)
    }

    /**
     * Forwards the preceding command to [onConnectionFailed] methods for better error handling
     *
     * @param bleInternalCommand defines the action/purpose of the command sent to the CTG device
     * @param response actual response sent by the CTG device
     */
    @SuppressLint("LogNotTimber")
    private fun onConnectionFailed(
        bleInternalCommand: BleInternalCommand?,
        response: BleResponse
    ) {
        // Every mapping below yields a CtgError, so failures routed through here never disconnect.
        onConnectionFailed(
            when (response) {
                BleResponse.Command.NoKey -> BleError.CtgError(CtgError.NoKey)
                BleResponse.Command.Failed -> BleError.CtgError(
                    CtgError.Fail(
                        actionCode = (bleInternalCommand?.commandId ?: -1).toInt()
                    )
                )
                BleResponse.Command.NoScript -> BleError.CtgError(CtgError.NoScript)
                BleResponse.Command.ScriptFailed -> BleError.CtgError(CtgError.ScriptFail)
                else -> BleError.CtgError(CtgError.InvalidKey)
            }
        )
    }

    /**
     * Randomly generates 16 values ranging from 0 to 253
     *
     */
    private fun generateRandomData(): ByteArray {
        val secureRandom = SecureRandom()
        return Array(16) {
            // nextInt(254) yields 0..253, one value for each of the 16 entries.
            secureRandom.nextInt(254)
        }.toByteArray()
    }

    private fun startCommandTimer() {
        // CountDownTimer needs a Looper thread, and commands can be sent from GATT callbacks or
        // the heartbeat Timer thread, so it is created on the main looper.
        Handler(Looper.getMainLooper()).post {
            // a command sent before the last one's reply takes over its timeout
            commandTimer?.cancel()
            commandTimer = object : CountDownTimer(commandTimerDuration, 1000L) {
                override fun onTick(milliseconds: Long) {
                    Logger.d(TAG, "Countdown ${milliseconds/1000}s")
                }

                // A timeout is only reported; the link stays up.
                override fun onFinish() {
                    Logger.d(TAG, "End countdown")
                    blePeripheralCallback?.onError(BleError.CtgError(CtgError.Timeout))
                }
            }.start()
        }
    }

    private fun stopCommandTimer() {
        if (commandTimer != null) {
            commandTimer?.cancel()
            commandTimer = null
            Logger.e(TAG, "End countdown")
        }
    }

    /**
     * Allows the callback to be registered, and their abstract methods are implemented under [BlePeripheral]
     *
     * @param callback contains the abstract methods
     */
    fun setPeripheralCallback(callback: BlePeripheralCallback) {
        blePeripheralCallback = callback
    }

    interface InternalConnectionCallback {
        fun onConnected(peripheral: BlePeripheral)
        fun onDisconnected(peripheral: BlePeripheral)
    }

    enum class PeripheralState {
        CONNECTED,
        CONNECTING,
        AUTHENTICATING,
        DISCONNECTING,
        DISCONNECTED
    }
}
