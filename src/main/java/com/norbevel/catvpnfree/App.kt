/*
 * Builds the app-wide preference store, the Retrofit backend client for the api_url resource and
 * the proxy provider over both, once in onCreate; the lateinit fields throw if read before
 * onCreate runs.
 */
package com.norbevel.catvpnfree

import android.app.Application

import com.norbevel.catvpnfree.data.network.NetService
import com.norbevel.catvpnfree.data.repositories.PreferenceProvider
import com.norbevel.catvpnfree.data.repositories.ProxyProvider

class App : Application() {

    lateinit var preferenceProvider: PreferenceProvider
    lateinit var netService: NetService
    lateinit var proxyProvider: ProxyProvider

    override fun onCreate() {
        super.onCreate()
        preferenceProvider = PreferenceProvider(this)
        netService = NetService.create(getString(R.string.api_url))
        proxyProvider = ProxyProvider(this, netService, preferenceProvider)
    }
}
