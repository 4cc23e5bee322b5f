/*
 * Robolectric tests of how MainActivity publishes the install referrer on its referrer event
 * channel. Each test starts MainActivity, listens on the channel and polls the main looper until
 * the app is done. A bound provider yields its referrer, is consumed and is unbound. A
 * broadcast-only store yields its reply and gets a consume broadcast. An empty bundle, or no store
 * at all, yields nothing.
 */
package com.talretix.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import androidx.core.content.ContextCompat
import com.farsitel.bazaar.referrerprovider.BazaarStoreRegistration
import com.farsitel.bazaar.referrerprovider.ReferrerProviderServiceImpl
import io.flutter.embedding.engine.dart.DartMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BazaarReferrerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val channel = "com.talretix.player/bazaar_referrer"
    private val getAction = "com.farsitel.bazaar.referrer.get"

    /**
     * The install time 1234 is what both consume paths are expected to echo back.
     */
    private fun referrer(value: String) = Bundle().apply {
        putString("install_referrer", value)
        putLong("install_begin_timestamp_milliseconds", 1234L)
    }

    /**
     * Polls until timeoutMs, running pending main-looper work on each pass, because binding and
     * broadcasts complete through posted callbacks. Fails with "timed out".
     */
    private fun waitUntil(timeoutMs: Long = 4000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun launchAndListen(): DartMessenger.EventStream {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The stream records what the app sends on the referrer channel from this point on.
        return (main.flutterEngine.dartExecutor.binaryMessenger as DartMessenger).listen(channel, null)
    }

    @Test
    fun boundStoreReferrerIsEmittedConsumedAndUnbound() {
        val store = ReferrerProviderServiceImpl().apply { referrer = referrer("utm_source=bazaar") }
        BazaarStoreRegistration.install(app, store)
        val events = launchAndListen()
        // The unbind marks the end of the bound flow, so values are checked only after it.
        waitUntil { shadowOf(app).unboundServiceConnections.isNotEmpty() }
        waitUntil { events.values.isNotEmpty() }
        assertEquals(listOf<Any>("utm_source=bazaar"), events.values)
        // The provider's referrer is cleared, and it has recorded install time 1234.
        assertNull(store.referrer)
        assertEquals(1234L, store.consumedInstallTime)
    }

    @Test
    fun withoutTheStoreServiceTheBroadcastAnswerIsEmitted() {
        // The store answers the app's get broadcast with its referrer under "response".
        val store = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Skips intents that already carry a response, so its own reply does not trigger
                // another one.
                if (intent.hasExtra("response")) return
                context.sendBroadcast(Intent(getAction).putExtra("response", referrer("utm_source=broadcast")))
            }
        }
        ContextCompat.registerReceiver(app, store, IntentFilter(getAction), ContextCompat.RECEIVER_EXPORTED)
        val events = launchAndListen()
        waitUntil { events.values.isNotEmpty() }
        assertEquals(listOf<Any>("utm_source=broadcast"), events.values)
        val consumed = { shadowOf(app).broadcastIntents.firstOrNull { it.action == "com.farsitel.bazaar.referrer.consume" } }
        waitUntil { consumed() != null }
        // The consume broadcast carries the install time from the reply bundle.
        assertEquals(1234L, consumed()!!.getLongExtra("installTime", 0))
    }

    @Test
    fun storeWithAnEmptyBundleEmitsNothing() {
        BazaarStoreRegistration.install(app, ReferrerProviderServiceImpl().apply { referrer = Bundle() })
        val events = launchAndListen()
        // Waiting for the unbind ensures the client is finished before the test checks for
        // emptiness.
        waitUntil { shadowOf(app).unboundServiceConnections.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(events.events.isEmpty())
    }

    @Test
    fun withoutAnyStoreNothingIsEmittedAndTheClientCloses() {
        val events = launchAndListen()
        // With no provider to bind, the client is listening for the get broadcast right after
        // launch.
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent(getAction)))
        // The longer limit gives the client time to stop waiting for an answer and unregister.
        waitUntil(15_000) { !shadowOf(app).hasReceiverForIntent(Intent(getAction)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(events.events.isEmpty())
    }
}
