package com.syleno.blesdk.ctg

import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BleServiceTest {

    @After
    fun tearDown() {
        BleService.clear()
    }

    @Test
    fun configureGivesOneTerminalPerIdAndClearForgetsThem() {
        assertThrows(IllegalArgumentException::class.java) { BleService.getTerminal("CTG001") }
        assertFalse(BleService.isConfigured())

        BleService.configure(RuntimeEnvironment.getApplication())
        assertTrue(BleService.isConfigured())
        val terminal = BleService.getTerminal("CTG001")
        assertEquals("CTG001", terminal.terminalId)
        assertSame(terminal, BleService.getTerminal("CTG001"))
        assertNotSame(terminal, BleService.getTerminal("CTG002"))

        BleService.clear()
        assertFalse(BleService.isConfigured())
        assertThrows(IllegalArgumentException::class.java) { BleService.getTerminal("CTG001") }
    }
}
