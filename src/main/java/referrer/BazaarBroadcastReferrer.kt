/*
 * Gets the install referrer from the store over broadcasts: construction registers an exported
 * receiver for the get action, fetchReferrer broadcasts a get and waits up to five seconds on a
 * one-count latch that the receiver releases, consume broadcasts the install time, and disconnect
 * unregisters the receiver.
 */
package referrer

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import attribution.ReferrerSource
import java.util.concurrent.TimeUnit

internal class BazaarBroadcastReferrer(
	val application: Application,
) : ReferrerSource, ReferrerClient {
	/**
	 * The latch is never reset, so after the first answer later fetches return without waiting.
	 */
	val latch = ReferrerLatch(1)
	var referrerBundle: Bundle? = null

	/**
	 * The store answers the get broadcast with the same action, its bundle under "response". Only
	 * an answer that carries one sets referrerBundle and releases the wait in fetchReferrer.
	 */
	val receiver: BroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			referrerBundle = intent.getBundleExtra("response") ?: return
			latch.countDown()
		}
	}

	init {
		ContextCompat.registerReceiver(
			application,
			receiver,
			IntentFilter("com.farsitel.bazaar.referrer.get"),
			ContextCompat.RECEIVER_EXPORTED,
		)
	}

	override fun disconnect() {
		application.unregisterReceiver(receiver)
	}

	override fun consume(installTime: Long) {
		val intent = createBazaarIntent()
		intent.action = "com.farsitel.bazaar.referrer.consume"
		intent.putExtra("installTime", installTime)
		application.sendBroadcast(intent)
	}

	override fun fetchReferrer(): Bundle? {
		val intent = createBazaarIntent()
		intent.action = "com.farsitel.bazaar.referrer.get"
		application.sendBroadcast(intent)
		try {
			// A timeout or interruption is ignored and whatever bundle is stored is still read.
			latch.await(5, TimeUnit.SECONDS)
		} catch (_: Exception) {
		}
		// A missing and an empty bundle both give null.
		return if (referrerBundle?.isEmpty != false) null else referrerBundle
	}

	/**
	 * Every outgoing broadcast targets the store package and carries this app's package name under
	 * packageName.
	 */
	fun createBazaarIntent(): Intent {
		val bundle = Bundle()
		bundle.putString("packageName", application.packageName)
		val actionIntent = Intent()
		actionIntent.setPackage("com.farsitel.bazaar")
		actionIntent.putExtras(bundle)
		return actionIntent
	}
}
