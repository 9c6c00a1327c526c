/*
 * Holds two fixed byte arrays built from Int literals, a 32-byte auth key and 16 bytes of random
 * data, each converted through the toByteArray extension below.
 */
package com.syleno.blesdk.demokey

val demoAuthKey = arrayOf(
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0
).toByteArray()

val demoRandomData =
    arrayOf(
        58,
        79,
        216,
        0,
        143,
        26,
        181,
        177,
        141,
        30,
        3,
        214,
        214,
        99,
        111,
        204,
    ).toByteArray()

/**
 * Copies each Int into the same index of a new array of equal size.
 */
fun Array<Int>.toByteArray(): ByteArray {
    val byteArray = ByteArray(this.size)
    var i = 0
    for (n in this) {
        // toByte keeps only the low 8 bits, so 216 becomes -40.
        byteArray[i++] = n.toByte()
    }
    return byteArray
}
