/*
 * Lets callers close the store connection and mark its referrer as used.
 */
package referrer

/** A connection to the store's referrer provider. */
interface ReferrerClient {
    fun disconnect()

    /** Tells the store that the referrer of the install started at installTime has been used. */
    fun consume(installTime: Long)
}
