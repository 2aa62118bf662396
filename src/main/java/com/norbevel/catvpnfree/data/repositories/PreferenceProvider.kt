/*
 * Persists app settings: scalar values such as the running flag, timer length, launch count,
 * rating flag, proxy id and the inter and native type modes go to the default SharedPreferences.
 * The selected Server object is stored through Hawk under the key "server". Each property reads
 * its key on every get, falling back to a fixed default, and writes with apply() on set, so
 * nothing is cached in the object itself.
 */
package com.norbevel.catvpnfree.data.repositories

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.orhanobut.hawk.Hawk
import com.norbevel.catvpnfree.data.model.Server

class PreferenceProvider(
    context: Context
) {

    /**
     * Hawk must be initialised before the server property is read or written, and running it here
     * does that for every instance.
     */
    init {
        Hawk
            .init(context)
            .build()
    }

    val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    var proxyId: String
        get() = sp.getString(KEY_PROXY_ID, "")!!
        set(value) = sp.edit().putString(KEY_PROXY_ID, value).apply()

    var isRunning: Boolean
        get() = sp.getBoolean(IS_RUNNING_KEY, NOT_RUNNING_VALUE)
        set(value) = sp.edit().putBoolean(IS_RUNNING_KEY, value).apply()

    var countSeconds: Int
        get() = sp.getInt(COUNT_SECONDS, COUNT_SECONDS_VALUE)
        set(value) = sp.edit().putInt(COUNT_SECONDS, value).apply()

    var amountLaunch: Int
        get() = sp.getInt(AMOUNT_LAUNCH_KEY, AMOUNT_LAUNCH_VALUE)
        set(value) = sp.edit().putInt(AMOUNT_LAUNCH_KEY, value).apply()

    /**
     * Backed by Hawk rather than sp, so it depends on the init block above; a missing entry reads
     * as null.
     */
    var server: Server?
        get() = Hawk.get<Server?>("server", null)
        set(value) {
            Hawk.put("server", value)
        }


    var isNeedShowRate: Boolean
        get() = sp.getBoolean(RATE_KEY, NEED_SHOW_RATE)
        set(value) = sp.edit().putBoolean(RATE_KEY, value).apply()

    /**
     * Meant to hold one of the INTER_* constants below, but any other stored int is returned
     * unchanged; an unset key yields INTER_DEFAULT (1).
     */
    var interType: Int
        get() = sp.getInt(INTER_TYPE_KEY, INTER_TYPE_VALUE)
        set(value) = sp.edit().putInt(INTER_TYPE_KEY, value).apply()

    var nativeType: Int
        get() = sp.getInt(NATIVE_TYPE_KEY, NATIVE_TYPE_VALUE)
        set(value) = sp.edit().putInt(NATIVE_TYPE_KEY, value).apply()

    companion object {
        private const val NOT_RUNNING_VALUE = false
        private const val NEED_SHOW_RATE = true

        private const val IS_RUNNING_KEY = "running"
        private const val KEY_PROXY_ID = "proxy_id"
        private const val RATE_KEY = "rate"
        private const val AMOUNT_LAUNCH_KEY = "amount_launch"
        private const val INTER_TYPE_KEY = "inter_type"
        private const val NATIVE_TYPE_KEY = "native_type"
        private const val AMOUNT_LAUNCH_VALUE = 0
        const val INTER_DISABLED = 0
        const val INTER_DEFAULT = 1
        const val INTER_NO_CLICK = 2
        const val NATIVE_DISABLED = 0
        const val NATIVE_DEFAULT = 1
        const val NATIVE_NO_CLICK = 2
        private const val INTER_TYPE_VALUE = INTER_DEFAULT
        private const val NATIVE_TYPE_VALUE = NATIVE_DEFAULT

        private const val COUNT_SECONDS = "count_seconds"
        // Default returned by countSeconds until a value is saved: 15 * 60 = 900 seconds.
        private const val COUNT_SECONDS_VALUE = 15 * 60   // 15 minutes
    }
}
