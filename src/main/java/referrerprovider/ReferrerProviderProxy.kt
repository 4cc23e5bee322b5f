/*
 * Wraps a remote binder; reading asBinder before remote is set throws.
 */
package referrerprovider

import android.os.IBinder

/** The store's referrer provider behind a binder of another process; calls go through [remote]. */
class ReferrerProviderProxy : ReferrerProviderService {
    lateinit var remote: IBinder

    override fun asBinder(): IBinder = remote
}
