/*
 * Declares the proxy config call as a Retrofit interface; create turns each call into an RxJava 2
 * Single and reads the JSON reply into Config with Gson.
 */
package com.norbevel.catvpnfree.data.network

import com.norbevel.catvpnfree.data.model.Config

import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface NetService {

    @GET("config")
    fun getProxyConfig(@Query("id") id: String, @Query("locale") locale: String): Single<Config>

    companion object {

        // Retrofit's baseUrl throws unless the URL's path ends with a slash.
        fun create(baseUrl: String): NetService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NetService::class.java)
    }
}
