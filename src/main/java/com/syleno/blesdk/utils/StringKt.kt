@file:JvmName("StringKt")

package com.syleno.blesdk.utils

/**
 * Reads a hex string, two characters a byte, into its bytes: "0aff" gives [0x0a, 0xff].
 */
fun String.toHex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
