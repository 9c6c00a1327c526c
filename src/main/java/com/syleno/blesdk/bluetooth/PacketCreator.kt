/*
 * Builds and parses framed BLE packets and computes authentication responses. create wraps a
 * command byte and payload between DLE STX and DLE ETX, doubles every DLE byte inside and appends
 * an XOR checksum. decode reverses that escaping, and isComplete checks a buffer's frame markers.
 * encryptAuthV1 and encryptAuthV2 chain AES calls with two key halves through the private encrypt,
 * decrypt and xor helpers, and each call builds its own Cipher, so no state is shared between
 * calls.
 */
package com.syleno.blesdk.bluetooth

import java.security.Key
import java.util.Formatter
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor

internal class PacketCreator {
    companion object {
        private val TAG = PacketCreator::class.simpleName
        // transmission codes
        private const val STX: Byte = 0x02
        private const val ETX: Byte = 0x03
        private const val DLE: Byte = 0x10
        private const val ENCRYPTION_METHOD = "AES/ECB/NoPadding"
    }

    fun create(command: BleInternalCommand, message: ByteArray): ByteArray {
        return create(rawCmd = command.commandId, rawMsg = message)
    }

    fun decode(packet: ByteArray): Pair<Byte, ByteArray> {
        // A minimal frame is DLE STX, one command byte, DLE ETX and the checksum, which is six
        // bytes.
        if (packet.count() < 6) {
            throw IllegalStateException("Packet should be more than 6 bytes")
        }
        // the sender doubles each DLE between DLE STX and DLE ETX; read each pair as one DLE
        val unescaped = mutableListOf<Byte>()
        // Starts after DLE STX and stops before the final DLE, ETX and checksum bytes. Example: 10
        // 02 05 10 10 10 03 06 yields [05, 10], so command 05 and payload [10].
        var i = 2
        while (i < packet.count() - 3) {
            if (packet[i] == DLE) i++
            unescaped.add(packet[i++])
        }
        val cmd = unescaped[0]
        val rawMsg = unescaped.drop(1).toByteArray()
        return Pair(cmd, rawMsg)
    }

    /**
     * Only the frame markers are checked: the buffer must start with DLE STX and have DLE ETX just
     * before its last byte, the checksum. Buffers shorter than three bytes can throw an index
     * exception.
     */
    fun isComplete(message: ByteArray): Boolean {
        return message[0] == DLE &&
                message[1] == STX &&
                message[message.count() - 2] == ETX &&
                message[message.count() - 3] == DLE
    }

    /**
     * Takes the first key.count()/2 bytes as K1 and the rest as K2 and returns E(K1, D(K2, E(K1,
     * randomData))) with AES ECB. Each half must be a valid AES key length, and randomData must be
     * a multiple of 16 bytes.
     */
    fun encryptAuthV1(randomData: ByteArray, key: ByteArray): ByteArray {
        val encryptOne = key.copyOfRange(fromIndex = 0, toIndex = key.count() / 2)
        val encryptTwo = key.copyOfRange(fromIndex = key.count() / 2, toIndex = key.count())

        val iter1 = encrypt(randomData, encryptOne)
        val iter2 = decrypt(iter1, encryptTwo)
        val iter3 = encrypt(iter2, encryptOne)

        return iter3
    }

    /**
     * Inverts the encryptAuthV1 chain on responseData (decrypt K1, encrypt K2, decrypt K1), XORs
     * the result with randomData, then runs encryptAuthV1 on that value.
     */
    fun encryptAuthV2(randomData: ByteArray, key: ByteArray, responseData: ByteArray): ByteArray {
        val encryptOne = key.copyOfRange(fromIndex = 0, toIndex = key.count() / 2)
        val encryptTwo = key.copyOfRange(fromIndex = key.count() / 2, toIndex = key.count())

        val iter1 = decrypt(responseData, encryptOne)
        val iter2 = encrypt(iter1, encryptTwo)
        val iter3 = decrypt(iter2, encryptOne)
        val valueToEncrypt = xor(iter3, randomData)

        return encryptAuthV1(valueToEncrypt, key)
    }

    fun create(rawCmd: Byte, rawMsg: ByteArray): ByteArray {
        // The two DLEs cancel, so the seed is rawCmd xor ETX. The checksum covers the command, the
        // escaped payload and the trailing DLE ETX, but not the leading DLE STX.
        var lrc = rawCmd xor DLE xor DLE xor ETX
        var totalLength = rawMsg.count()
        // A doubled DLE adds DLE twice, which cancels out. Example: rawCmd 05 and rawMsg [10] give
        // checksum 06 and the frame 10 02 05 10 10 10 03 06.
        for (c in rawMsg) {
            if (c == DLE) {
                totalLength++
                // the escape byte is part of the checksum as well
                lrc = lrc xor DLE
            }
            lrc = lrc xor c
        }
        // escape rawCmd if it is DLE (0x10)
        if (rawCmd == DLE) {
            totalLength++
            lrc = lrc xor DLE
        }
        // frame bytes: DLE STX, command, DLE ETX and the checksum
        totalLength += 6
        val message = ByteArray(totalLength)
        var i = 0
        message[i++] = DLE
        message[i++] = STX
        // escape rawCmd if it is DLE (0x10)
        if (rawCmd == DLE) {
            message[i++] = DLE
        }
        message[i++] = rawCmd
        for (c in rawMsg) {
            message[i++] = c
            if (c == DLE) {
                message[i++] = DLE
            }
        }
        message[i++] = DLE
        message[i++] = ETX
        message[i++] = lrc

        // The returned string is discarded; this call only logs the frame.
        prettyHexString(message)

        return message
    }

    /**
     * Formats each byte as two lowercase hex digits, negative bytes included, joined by commas. An
     * empty array gives an empty string.
     */
    fun prettyHexString(bytes: ByteArray): String {
        val formatter = Formatter()
        for (b in bytes) {
            formatter.format("%02x,", b)
        }

        val retVal = formatter.toString().let {
            if (it.endsWith(",")) {
                return@let it.substring(0, it.length - 1)
            } else {
                return@let it
            }
        }

        android.util.Log.d(TAG, "prettyHexString: $retVal")
        return retVal
    }

    /**
     * With NoPadding, the input length must be a multiple of 16 bytes or doFinal throws.
     */
    private fun encrypt(input: ByteArray, encryptKey: ByteArray): ByteArray {
        val key: Key = generateSecretKey(encryptKey)
        val cipher = Cipher.getInstance(ENCRYPTION_METHOD)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.doFinal(input)
    }

    private fun decrypt(input: ByteArray, encryptKey: ByteArray): ByteArray {
        val key: Key = generateSecretKey(encryptKey)
        val cipher = Cipher.getInstance(ENCRYPTION_METHOD)
        cipher.init(Cipher.DECRYPT_MODE, key)
        return cipher.doFinal(input)
    }

    /**
     * The key repeats cyclically over the input. Example: a 4-byte input with key [a, b] is XORed
     * with [a, b, a, b].
     */
    private fun xor(input: ByteArray, key: ByteArray): ByteArray {
        val result = ByteArray(input.size)

        for (i in input.indices) {
            result[i] = input[i] xor key[i % key.size]
        }
        return result
    }

    private fun generateSecretKey(key: ByteArray): Key {
        return SecretKeySpec(key, "AES")
    }

}
