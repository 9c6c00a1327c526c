/*
 * Stand-in for the vehicle's Bluetooth LE terminal (a device). It plays the terminal's side of the
 * link over Robolectric's Bluetooth shadows, written from what BlePeripheral and PacketCreator send
 * and expect: it advertises under its name at its address while not connected, offers two services,
 * one with a write characteristic (WRITE|NOTIFY), the other with a notify characteristic (READ|NOTIFY,
 * with the client-config descriptor), gathers written chunks into frames (DLE STX cmd message DLE ETX LRC,
 * DLE doubled inside), checks the LRC, and answers each frame with a framed reply, notified in
 * 20-byte pieces. It checks the app's key proof against its own provisioned 32-byte key, keeps a
 * real lock state, and answers the vehicle readings and status its caller sets. Its signal
 * strength is Robolectric's shadow RSSI.
 */
package com.syleno.blesdk.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.syleno.blesdk.bluetooth.BleInternalCommand
import com.syleno.blesdk.bluetooth.toBleInternalCommand
import com.syleno.blesdk.enumerations.LockState
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor

@OptIn(ExperimentalStdlibApi::class)
class VehicleTerminal(val name: String, address: String, private val key: ByteArray, private val rssi: Int = -50) {

    var lockState = LockState.LOCKED
    /** Answered to VEHICLE_GET_CONFIG, pipe-separated. */
    var readings: List<Int> = List(16) { 0 }
    /** Answered to VEHICLE_GET_STATUS. */
    var status = "0"

    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val main = Handler(Looper.getMainLooper())
    private val writeCharacteristic = BluetoothGattCharacteristic(
        UUID.randomUUID(),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val notifyCharacteristic = BluetoothGattCharacteristic(
        UUID.randomUUID(),
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ
    ).apply {
        addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val services = listOf(writeCharacteristic, notifyCharacteristic).map { characteristic ->
        BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(characteristic) }
    }
    private var link: Link? = null
    private var nextAnswer: String? = null
    private var silentNext = false
    private var appRandom = ByteArray(0)
    private var challenge = ByteArray(0)

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** Advertises every 100 ms to the phone's running scans while no link is up. */
    fun startAdvertising() {
        main.post(object : Runnable {
            override fun run() {
                val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
                if (link == null && scanner != null) {
                    shadowOf(scanner).scanCallbacks.toList().forEach {
                        it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()))
                    }
                }
                main.postDelayed(this, ADVERTISING_INTERVAL)
            }
        })
    }

    /** The next vehicle command gets [answer] (a refusal such as "X", "F", "V" or "Z") instead of its own. */
    fun refuseNext(answer: String) {
        nextAnswer = answer
    }

    /** The next vehicle command gets no answer at all. */
    fun staySilentNext() {
        silentNext = true
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadowGatt = shadowOf(gatt)
        shadowGatt.setGattCallback(Link(shadowGatt.gattCallback))
        services.forEach { shadowGatt.addDiscoverableService(it) }
        shadowGatt.setRssi(rssi)
        // The stack reports the link later, never from inside connectGatt.
        main.post { gatt.connect() }
    }

    /** Takes the app's place as the GATT's callback, passing every event on. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        private var received = ByteArray(0)
        private var notifying = false

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            link = if (newState == BluetoothProfile.STATE_CONNECTED) this else null
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            notifying = descriptor.uuid == CLIENT_CONFIG &&
                descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic !== writeCharacteristic) return
            received += characteristic.value
            val (command, message, intact) = unframe(received) ?: return
            received = ByteArray(0)
            if (!intact) return
            val answer = answer(command, message) ?: return
            if (notifying) frame(command, answer.toByteArray()).asList().chunked(NOTIFICATION_SIZE).forEach { piece ->
                val bytes = piece.toByteArray()
                main.post {
                    if (link === this) {
                        notifyCharacteristic.value = bytes
                        app.onCharacteristicChanged(gatt, notifyCharacteristic, bytes)
                    }
                }
            }
        }
    }

    /** A whole frame's command, message and whether its LRC holds, or null while more chunks are due. */
    private fun unframe(bytes: ByteArray): Triple<Byte, ByteArray, Boolean>? {
        val body = ByteArrayOutputStream()
        var i = 2
        while (i < bytes.size - 1) {
            if (bytes[i] == DLE && bytes[i + 1] == ETX) {
                if (i + 2 >= bytes.size) return null
                val unescaped = body.toByteArray()
                val message = unescaped.copyOfRange(1, unescaped.size)
                return Triple(unescaped[0], message, lrc(unescaped[0], message) == bytes[i + 2])
            }
            if (bytes[i] == DLE) i++
            body.write(bytes[i++].toInt())
        }
        return null
    }

    private fun frame(command: Byte, message: ByteArray): ByteArray {
        val out = ByteArrayOutputStream().apply { write(DLE.toInt()); write(STX.toInt()) }
        for (b in byteArrayOf(command) + message) {
            if (b == DLE) out.write(DLE.toInt())
            out.write(b.toInt())
        }
        return out.apply { write(DLE.toInt()); write(ETX.toInt()); write(lrc(command, message).toInt()) }.toByteArray()
    }

    /** XOR of ETX, the command and the message, each DLE counted twice as sent. */
    private fun lrc(command: Byte, message: ByteArray) =
        (byteArrayOf(command) + message).fold(ETX) { lrc, b -> if (b == DLE) lrc xor DLE xor b else lrc xor b }

    private fun answer(command: Byte, message: ByteArray): String? =
        when (val internal = command.toBleInternalCommand()) {
            BleInternalCommand.CONNECT -> if (String(message) == name) "Y" else "Z"
            BleInternalCommand.VEHICLE_AUTH_1 -> try {
                appRandom = unwrap(message)
                challenge = ByteArray(16).also { SecureRandom().nextBytes(it) }
                challenge.toHexString()
            } catch (e: Exception) {
                "Z"
            }
            BleInternalCommand.VEHICLE_AUTH_2 -> try {
                val expected = unwrap(challenge).mapIndexed { i, b -> b xor appRandom[i] }.toByteArray()
                if (unwrap(message).contentEquals(expected)) "Y" else "Z"
            } catch (e: Exception) {
                "Z"
            }
            null, BleInternalCommand.DISCONNECT -> null
            else -> when {
                silentNext -> null.also { silentNext = false }
                nextAnswer != null -> nextAnswer.also { nextAnswer = null }
                else -> vehicleAnswer(internal)
            }
        }

    private fun vehicleAnswer(command: BleInternalCommand): String = when (command) {
        BleInternalCommand.LOCK_VEHICLE -> "Y".also { lockState = LockState.LOCKED }
        BleInternalCommand.UNLOCK_VEHICLE -> "Y".also { lockState = LockState.UNLOCKED }
        BleInternalCommand.VEHICLE_LOCK_STATE -> when (lockState) {
            LockState.LOCKED -> "YHIGH"
            LockState.UNLOCKED -> "YLOW"
            LockState.UNKNOWN -> "YUNKNOWN"
        }
        BleInternalCommand.VEHICLE_GET_CONFIG -> readings.joinToString("|")
        BleInternalCommand.VEHICLE_GET_STATUS -> status
        else -> "Y"
    }

    /** Undoes the app's encrypt-decrypt-encrypt: decrypts with the key's first half, encrypts with its second, decrypts with its first. */
    private fun unwrap(data: ByteArray): ByteArray {
        val first = key.copyOfRange(0, 16)
        val second = key.copyOfRange(16, 32)
        return aes(Cipher.DECRYPT_MODE, first, aes(Cipher.ENCRYPT_MODE, second, aes(Cipher.DECRYPT_MODE, first, data)))
    }

    private fun aes(mode: Int, key: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(mode, SecretKeySpec(key, "AES")) }.doFinal(data)

    companion object {
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val STX: Byte = 0x02
        private const val ETX: Byte = 0x03
        private const val DLE: Byte = 0x10
        private const val NOTIFICATION_SIZE = 20
        private const val ADVERTISING_INTERVAL = 100L
    }
}
