package com.syleno.blesdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value storage over the SharedPreferences chosen by the last [Builder.build].
 */
object Prefs {
    private var preferences: SharedPreferences? = null

    fun getString(key: String, defValue: String): String {
        return preferences!!.getString(key, defValue) ?: defValue
    }

    fun putString(key: String, value: String) {
        preferences!!.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences!!.edit().remove(key).apply()
    }

    class Builder {
        private var context: Context? = null
        private var mode = Context.MODE_PRIVATE
        private var prefsName: String? = null
        private var useDefaultSharedPreference = false

        fun setContext(context: Context) = apply { this.context = context }

        fun setMode(mode: Int) = apply { this.mode = mode }

        fun setPrefsName(prefsName: String) = apply { this.prefsName = prefsName }

        fun setUseDefaultSharedPreference(useDefault: Boolean) = apply { useDefaultSharedPreference = useDefault }

        /**
         * The default SharedPreferences are the ones Android names "<package>_preferences".
         */
        fun build() {
            val context = context!!
            val name = if (useDefaultSharedPreference) context.packageName + "_preferences" else prefsName
            preferences = context.getSharedPreferences(name, mode)
        }
    }
}
