/*
 * Makes the referrer provider service discoverable and bindable under Robolectric, so the app's
 * bind attempt connects to the given instance. The component pairs the store's package with the
 * service class name. The same component backs the package lookup, the action filter and the bind.
 */
package com.farsitel.bazaar.referrerprovider

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.Shadows.shadowOf

/**
 * Test-side registration of the store's referrer provider stand-in (stubs/.../ReferrerProviderServiceImpl):
 * under Robolectric, the component and action that BazaarBindingReferrer.bindReferrerService() looks up
 * resolve to the store's package and bind to [service]. Tests and the start example call it.
 */
object BazaarStoreRegistration {
    @JvmStatic
    fun install(app: Application, service: ReferrerProviderServiceImpl) {
        val component = ComponentName("com.farsitel.bazaar", ReferrerProviderServiceImpl::class.java.name)
        // IfNotPresent allows later tests to call install again without adding the service twice.
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(ReferrerProviderServiceImpl.ACTION_BIND))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(ReferrerProviderServiceImpl.ACTION_BIND).setComponent(component), component, service,
        )
    }
}
