package referrer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import attribution.ReferrerSource
import callbacks.Action
import referrerprovider.ReferrerProviderProxy
import referrerprovider.ReferrerProviderService

/**
 * A [ReferrerSource] and [ReferrerClient] that reads the install referrer from Bazaar's
 * ReferrerProviderService over a bound service connection.
 */
internal class BazaarBindingReferrer(
	val context: Context,
	val connectionCallback: Action,
) : ReferrerSource, ReferrerClient, ServiceConnection {
	var service: ReferrerProviderService? = null

	override fun fetchReferrer(): Bundle? {
		// This is null until onServiceConnected stores a binder, and null again after
		// onServiceDisconnected.
		val provider: ReferrerProviderService = this.service ?: return null
		val packageName = context.packageName
		// Precondition: the stored service must be a ReferrerProviderProxy, otherwise this cast
		// throws ClassCastException.
		val proxy = provider as ReferrerProviderProxy
		val data = Parcel.obtain()
		val reply = Parcel.obtain()
		try {
			// By Binder convention the interface token comes first, and the writes must follow the
			// order in which the remote side reads them.
			data.writeInterfaceToken("com.farsitel.bazaar.referrerprovider.ReferrerProviderService")
			data.writeString(packageName)
			// transaction 1: read the install referrer
			proxy.remote.transact(1, data, reply, 0)
			// Rethrows any exception reported by the remote side before the result is read.
			reply.readException()
			// A nonzero int marks that a Bundle follows; zero means there is none.
			return if (reply.readInt() != 0) Bundle.CREATOR.createFromParcel(reply) else null
		} finally {
			reply.recycle()
			data.recycle()
		}
	}

	override fun disconnect() {
		// unbindService throws IllegalArgumentException when this connection is not bound.
		context.unbindService(this)
	}

	override fun consume(installTime: Long) {
		// Does nothing while no service is connected.
		val provider: ReferrerProviderService = this.service ?: return
		val packageName = context.packageName
		val proxy = provider as ReferrerProviderProxy
		val data = Parcel.obtain()
		val reply = Parcel.obtain()
		try {
			data.writeInterfaceToken("com.farsitel.bazaar.referrerprovider.ReferrerProviderService")
			data.writeString(packageName)
			data.writeLong(installTime)
			// transaction 2: consume the install referrer
			proxy.remote.transact(2, data, reply, 0)
			reply.readException()
		} finally {
			reply.recycle()
			data.recycle()
		}
	}

	/**
	 * Binds the service when a Bazaar provider is found and returns the result of
	 * bindService(). If the Bazaar provider is absent, no bindService call is made.
	 */
	fun bindReferrerService(): Boolean {
		val intent = Intent("com.cafebazaar.referrer.BIND")
		intent.setComponent(
			ComponentName(
				"com.farsitel.bazaar",
				"com.farsitel.bazaar.referrerprovider.ReferrerProviderServiceImpl",
			),
		)
		// Binds only when the resolved service belongs to the expected package. Otherwise it
		// returns false without trying to bind.
		val services: List<ResolveInfo> = context.packageManager.queryIntentServices(intent, 0)
		if (services.isNotEmpty()) {
			val serviceInfo = services.first().serviceInfo
			val packageName = serviceInfo?.packageName
			if (serviceInfo?.name != null && "com.farsitel.bazaar" == packageName) {
				// A true result means the bind request was accepted. The binder arrives later
				// through onServiceConnected.
				return context.bindService(intent, this, Context.BIND_AUTO_CREATE)
			}
		}
		return false
	}

	override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
		this.service = when {
			service == null -> null
			else -> {
				// Use the local interface when there is one, otherwise wrap the binder in a proxy.
				val local: IInterface? =
					service.queryLocalInterface("com.farsitel.bazaar.referrerprovider.ReferrerProviderService")
				if (local is ReferrerProviderService) {
					local
				} else {
					val proxy = ReferrerProviderProxy()
					proxy.remote = service
					proxy
				}
			}
		}
		// Called even when the binder is null, so the callback must cope with a null service.
		connectionCallback.invoke()
	}

	override fun onServiceDisconnected(name: ComponentName?) {
		this.service = null
	}
}
