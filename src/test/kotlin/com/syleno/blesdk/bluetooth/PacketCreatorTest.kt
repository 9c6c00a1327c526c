package com.syleno.blesdk.bluetooth

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PacketCreatorTest {
    private val packetCreator = PacketCreator()

    @Test
    fun decodeReadsBackTheDoubledDleOfCreate() {
        val message = byteArrayOf(0x41, 0x10, 0x42, 0x10)
        val (command, decoded) = packetCreator.decode(packetCreator.create(0x10, message))

        assertEquals(0x10.toByte(), command)
        assertArrayEquals(message, decoded)
    }
}
