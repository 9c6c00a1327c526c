/*
 * Keeps one process-wide BleService and hands out one BleTerminal per terminal id. configure must
 * run before getTerminal. Each configure call replaces the instance, so terminals cached by the
 * previous one are no longer returned, and clear drops the instance entirely.
 */
package com.syleno.blesdk.ctg

import android.content.Context

class BleService {
    companion object {
        private val sLock = Any()
        private var instance: BleService? = null

        fun configure(context: Context): BleService {
            synchronized(sLock) {
                instance = BleService(context)
                return instance!!
            }
        }

        /**
         * Throws until configure has run, and again after clear.
         */
        fun getTerminal(terminalId: String): BleTerminal {
            if (instance == null) {
                throw IllegalArgumentException("Please configure BleService before getting the terminal")
            }
            return instance!!.getTerminal(terminalId)
        }

        fun clear() {
            instance = null
        }

        fun isConfigured(): Boolean {
            return instance != null
        }
    }

    private val context: Context
    private val connectedTerminal: HashMap<String, BleTerminal>

    constructor(context: Context) {
        this.context = context
        connectedTerminal = HashMap()
    }

    /**
     * Creates a terminal on the first request for an id and returns that same object afterwards.
     * No shown code removes entries.
     */
    private fun getTerminal(terminalId: String): BleTerminal {
        var terminal: BleTerminal? = connectedTerminal[terminalId]
        if (terminal == null) {
            terminal = BleTerminal(context, terminalId)
            connectedTerminal[terminalId] = terminal
        }
        return terminal
    }
}
