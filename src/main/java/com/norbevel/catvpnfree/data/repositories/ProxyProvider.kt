/*
 * Supplies callers with reactive data: a fixed server list built once and cached, and proxy
 * configs fetched through NetService for the selected server's locale. It also provides a
 * simulated connection progress and two streams for speed and server status that are fed by the
 * post methods. The selected server is kept in PreferenceProvider, and getServers keeps that saved
 * value in step with the instance in the list. Background work runs on the io scheduler and
 * results arrive on the Android main thread.
 */
package com.norbevel.catvpnfree.data.repositories

import android.content.Context

import com.norbevel.catvpnfree.R
import com.norbevel.catvpnfree.data.model.Config
import com.norbevel.catvpnfree.data.model.Progress
import com.norbevel.catvpnfree.data.model.Server
import com.norbevel.catvpnfree.data.network.NetService

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

@Suppress("MemberVisibilityCanBePrivate")
class ProxyProvider(
    private var context: Context,
    private val netService: NetService,
    private val preferenceProvider: PreferenceProvider
) {

    private var networkSpeedEmitter: FlowableEmitter<Pair<Double, Double>>? = null
    private var statusServerEmitter: FlowableEmitter<Int>? = null
    private val servers: ArrayList<Server> = ArrayList()

    /**
     * Drops a saved server whose id exceeds 100, which no built-in entry has (their ids run from
     * -1 to 4). It then builds the list so later getServers calls take the cached branch.
     */
    init {
        val lastServer = preferenceProvider.server
        if (lastServer != null && lastServer.id > 100)
            preferenceProvider.server = null
        getServers().subscribe()
    }

    /**
     * Each subscription replaces the stored emitter, so postSpeed reaches only the latest
     * subscriber and does nothing before the first one. DROP discards values the consumer has not
     * requested.
     */
    fun getSpeed(): Flowable<Pair<Double, Double>> {
        return Flowable.create<Pair<Double, Double>>({ emitter ->
            networkSpeedEmitter = emitter
        }, BackpressureStrategy.DROP)
            .observeOn(AndroidSchedulers.mainThread())
    }


    fun postSpeed(speed: Pair<Double, Double>) {
        networkSpeedEmitter?.onNext(speed)
    }

    /**
     * Same single-emitter pattern as getSpeed, but LATEST keeps the newest status while the
     * consumer lags.
     */
    fun getStatusServer(): Flowable<Int> {
        return Flowable.create<Int>({ emitter ->
            statusServerEmitter = emitter
        }, BackpressureStrategy.LATEST)
            .observeOn(AndroidSchedulers.mainThread())
    }


    fun postStatusServer(status: Int) {
        statusServerEmitter?.onNext(status)
    }


    fun getProxyConfig(id: String): Single<Config> {
        // With no selected server the request uses "all", the same locale the first built-in entry
        // carries.
        var locale = preferenceProvider.server?.locale
        if (locale == null)
            locale = "all"
        return netService.getProxyConfig(id, locale)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getServers(): Single<ArrayList<Server>> {
        return if (servers.isEmpty()) {
            Single.fromCallable {
                // The list may have been built by a call that started before this one ran.
                synchronized(servers) {
                    if (servers.isNotEmpty()) return@fromCallable servers
                    servers.clear()
                    val items = ArrayList<Server>()
                    items.add(Server("all", "Fastest server", 0, 4, false))
                    items.add(Server("us", "United States", 1, 4))
                    items.add(Server("", "", -1, 0))
                    items.add(Server("uk", "United Kingdom", 2, 4))
                    items.add(Server("ca", "Canada", 3, 4))
                    items.add(Server("", "", -1, 0))
                    items.add(Server("ch", "Switzerland", 4, 4))
                    // The saved copy is swapped for the list instance with the same id, so the
                    // stored server and the selected flag refer to one object.
                    preferenceProvider.server?.let {
                        items.forEach { item ->
                            if (item.id == it.id) {
                                preferenceProvider.server = item
                                item.selected = true
                            }
                        }
                    }
                    // Nothing was saved or nothing matched, so the first entry (locale "all", id
                    // 0) becomes the selection.
                    if (preferenceProvider.server == null) {
                        preferenceProvider.server = items[0]
                        items[0].selected = true
                    }
                    servers.addAll(items)
                    // The shared list itself is returned, not a copy, so every caller gets the
                    // same mutable instance.
                    servers
                }
            }
        } else {
            Single.fromCallable { servers }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    private fun fillServerItems(stringArray: Array<String>, parentServer: Server) {
        val idSet = HashSet<Int>()
        // Loops until the parent holds six children, counting any it already had, and redraws any
        // repeated id. stringArray must be non-empty, because random() on an empty range throws.
        // Example: parent id 2, index 3, draw 57 gives 2*2000 + 3*100 + 57 = 4357.
        while (parentServer.childServers.size < 6) {
            val index = stringArray.indices.random()
            val id = parentServer.id * 2000 + index * 100 + (0..99).random()
            if (idSet.contains(id))
                continue
            val rate = (3..4).random()
            idSet.add(id)
            val server = Server(
                parentServer.locale,
                "${stringArray[index]} - $id",
                id,
                rate
            )
            parentServer.childServers.add(server)
        }

    }

    fun getProgress(): Flowable<Progress> =
        Flowable.create<Progress>({ emitter ->
            Thread {
                // 101 steps at 70 ms take about 7 s, with labels switching at 41 and 66. Values
                // come from this plain thread, so subscribeOn only sets where create runs.
                for (i in 0..100) {
                    emitter.onNext(
                        Progress(
                            i, when (i) {
                                in 0..40 -> R.string.conn_finding
                                in 41..65 -> R.string.conn_checking
                                else -> R.string.conn_detecting
                            }
                        )
                    )
                    Thread.sleep(70)
                }
                emitter.onComplete()
            }.start()
        }, BackpressureStrategy.LATEST)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    companion object {

        val TAG: String = ProxyProvider::class.java.simpleName

    }
}
