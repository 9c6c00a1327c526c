package com.syleno.blesdk.ctg

import com.syleno.blesdk.enumerations.BleError
import com.syleno.blesdk.stubs.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BleTerminalKeyTest {
    private val key = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"
    private val listener = RecordingListener()
    private lateinit var terminal: BleTerminal

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        BleService.configure(RuntimeEnvironment.getApplication())
        terminal = BleService.getTerminal("CTG001").also { it.bleListener = listener }
    }

    @After
    fun tearDown() {
        BleService.clear()
    }

    private fun storedPrefs() = RuntimeEnvironment.getApplication()
        .getSharedPreferences(RuntimeEnvironment.getApplication().packageName + "_preferences", 0).all

    @Test
    fun savedKeyIsStoredEncryptedAndReadBack() {
        terminal.saveAuthKey(key)

        assertEquals(listOf<Any>("saved $key"), listener.events)
        assertTrue(terminal.hasKey())
        assertEquals(key, terminal.getAuthKey())
        val stored = storedPrefs().values.single() as String
        assertFalse(stored.contains(key))
    }

    @Test
    fun emptyKeyIsRefusedAndNothingStored() {
        terminal.saveAuthKey("")

        assertEquals(listOf<Any>(BleError.SaveAuthKeyFailed), listener.events)
        assertFalse(terminal.hasKey())
        assertTrue(storedPrefs().isEmpty())
    }

    @Test
    fun removedKeyIsGone() {
        terminal.saveAuthKey(key)
        terminal.removeAuthKey()

        assertEquals("removed", listener.events.last())
        assertFalse(terminal.hasKey())
        assertNull(terminal.getAuthKey())
    }

    @Test
    fun eachTerminalKeepsItsOwnKey() {
        val other = BleService.getTerminal("CTG002")
        val otherKey = key.reversed()
        terminal.saveAuthKey(key)
        other.saveAuthKey(otherKey)

        assertEquals(key, terminal.getAuthKey())
        assertEquals(otherKey, other.getAuthKey())
        other.removeAuthKey()
        assertEquals(key, terminal.getAuthKey())
    }
}
