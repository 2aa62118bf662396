/*
 * Robolectric tests of the App's providers; each test gets a fresh App whose onCreate has built
 * them, so settings start at their defaults. Main-looper work runs only when a test idles it, so
 * async results are awaited with done, while the speed and status tests idle by hand to prove
 * nothing arrives before.
 */
package com.norbevel.catvpnfree

import android.os.Looper

import com.norbevel.catvpnfree.data.model.Server
import com.norbevel.catvpnfree.data.network.NetService
import com.norbevel.catvpnfree.data.repositories.PreferenceProvider
import com.norbevel.catvpnfree.data.repositories.ProxyProvider

import io.reactivex.observers.BaseTestConsumer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication() as App

    /** Lets io threads finish and runs what they posted to the paused main looper. */
    private fun <T : BaseTestConsumer<*, *>> T.done(): T {
        // 2001 rounds of about 10 ms: after roughly 20 seconds it returns anyway, and the checks
        // that follow fail instead.
        for (i in 0..2000) {
            // Completions plus errors above zero means the stream ended, either way.
            if (completions() + errorCount() > 0) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return this
    }

    /**
     * Index 0 throws if nothing was emitted; one provider returns the same list object again, so
     * tests that need a rebuilt list pass a new ProxyProvider.
     */
    private fun servers(provider: ProxyProvider = app.proxyProvider) = provider.getServers().test().done().values()[0]

    @Test
    fun startBuildsTheListAndStoresAServer() {
        val list = servers()
        assertEquals(listOf("all", "us", "", "uk", "ca", "", "ch"), list.map { it.locale })
        assertEquals(listOf("all"), list.filter { it.selected }.map { it.locale })
        // With nothing stored before, building the list also writes the selected all entry to
        // preferences.
        assertEquals("all", app.preferenceProvider.server?.locale)
        assertSame(list, servers())
    }

    @Test
    fun settingsHaveDefaultsAndSurviveARestart() {
        fun PreferenceProvider.all() =
            listOf(proxyId, isRunning, countSeconds, amountLaunch, isNeedShowRate, interType, nativeType)
        assertEquals(listOf("", false, 900, 0, true, 1, 1), app.preferenceProvider.all())
        with(app.preferenceProvider) {
            proxyId = "p1"; isRunning = true; countSeconds = 60; amountLaunch = 3
            isNeedShowRate = false; interType = 2; nativeType = 0
        }
        // A fresh PreferenceProvider reads every value back, so the setters persist beyond the
        // instance.
        assertEquals(listOf("p1", true, 60, 3, false, 2, 0), PreferenceProvider(app).all())
    }

    @Test
    fun storedServerSurvivesARestartAndPicksTheListItem() {
        servers()
        app.preferenceProvider.server = null
        assertNull(PreferenceProvider(app).server)
        app.preferenceProvider.server = Server("uk", "United Kingdom", 2, 4)
        assertEquals("United Kingdom", PreferenceProvider(app).server?.name)
        val list = servers(ProxyProvider(app, app.netService, app.preferenceProvider))
        assertEquals(listOf("uk"), list.filter { it.selected }.map { it.locale })
        assertEquals(2, app.preferenceProvider.server?.id)

        // Unlike the id 2 server, this one is not selected again: the new provider selects the
        // first entry and stores a server with id 0.
        app.preferenceProvider.server = Server("uk", "London - 4157", 4157, 3)
        val cleared = servers(ProxyProvider(app, app.netService, app.preferenceProvider))
        assertTrue(cleared[0].selected)
        assertEquals(0, app.preferenceProvider.server?.id)
    }

    @Test
    fun proxyConfigComesFromTheBackendForTheStoredLocale() {
        val backend = MockWebServer()
        // url("/") ends with a slash, as Retrofit's baseUrl requires, and the mock server lets the
        // request path be checked.
        val provider = ProxyProvider(app, NetService.create(backend.url("/").toString()), app.preferenceProvider)
        servers(provider)
        app.preferenceProvider.server = Server("uk", "United Kingdom", 2, 4)
        backend.enqueue(MockResponse().setBody("""{"host":"uk.proxy.test","port":3128}"""))
        val config = provider.getProxyConfig("a1").test().done().values()[0]
        assertEquals("uk.proxy.test:3128", "${config.host}:${config.port}")
        // The locale comes from the stored server, the id from the argument.
        assertEquals("/config?id=a1&locale=uk", backend.takeRequest().path)

        // Without a stored server the locale falls back to all, and the 500 reply arrives as
        // Retrofit's HttpException with no value.
        app.preferenceProvider.server = null
        backend.enqueue(MockResponse().setResponseCode(500))
        provider.getProxyConfig("a2").test().done().assertNoValues().assertError(retrofit2.HttpException::class.java)
        assertEquals("/config?id=a2&locale=all", backend.takeRequest().path)
        backend.shutdown()
    }

    @Test
    fun progressRuns0To100WithItsLabelsThenCompletes() {
        val steps = app.proxyProvider.getProgress().test().done().assertComplete().values()
        assertEquals((0..100).toList(), steps.map { it.value })
        val labels = listOf(R.string.conn_finding, R.string.conn_checking, R.string.conn_detecting)
        // Bands are 0 to 40 finding, 41 to 65 checking and 66 to 100 detecting; each sampled step
        // is a band edge, so 40 gives index 0 and 41 gives 1.
        assertEquals(listOf(0, 0, 1, 1, 2, 2), listOf(0, 40, 41, 65, 66, 100).map { labels.indexOf(steps[it].label) })
    }

    @Test
    fun speedReachesTheSubscriberOnTheMainThreadOnlyAfterSubscribing() {
        val provider = app.proxyProvider
        // Posted with no subscriber yet, so it must not be replayed.
        provider.postSpeed(Pair(1.0, 2.0))
        val speed = provider.getSpeed().test()
        val thread = Thread { provider.postSpeed(Pair(3.0, 4.0)) }
        // join guarantees the post happened, yet the value waits on the main looper until it is
        // idled.
        thread.start(); thread.join()
        speed.assertNoValues()
        shadowOf(Looper.getMainLooper()).idle()
        speed.assertValuesOnly(Pair(3.0, 4.0))
    }

    @Test
    fun statusGoesToTheLatestSubscriber() {
        val provider = app.proxyProvider
        val first = provider.getStatusServer().test()
        // Each value goes to the subscriber present when it was posted: after idling, the first
        // holds only 1 and the second only 2.
        provider.postStatusServer(1)
        val second = provider.getStatusServer().test()
        provider.postStatusServer(2)
        second.assertNoValues()
        shadowOf(Looper.getMainLooper()).idle()
        first.assertValuesOnly(1)
        second.assertValuesOnly(2)
    }
}
