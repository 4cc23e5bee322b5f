package attribution

import android.os.Bundle

/** Where the install referrer comes from: a store's bound service or its broadcast reply. */
interface ReferrerSource {
    /** The store's referrer bundle, or null when there is none. */
    fun fetchReferrer(): Bundle?
}
