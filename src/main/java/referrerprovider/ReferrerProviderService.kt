package referrerprovider

import android.os.IInterface

/** The store's referrer provider, as an interface of its bound service. */
interface ReferrerProviderService : IInterface
