/*
 * A CountDownLatch whose timed await only delegates to the superclass, declaring
 * InterruptedException.
 */
package referrer

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class ReferrerLatch(count: Int) : CountDownLatch(count) {
    @Throws(InterruptedException::class)
    override fun await(timeout: Long, unit: TimeUnit): Boolean {
        return super.await(timeout, unit)
    }
}
