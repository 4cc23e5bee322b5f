// Stand-in for a PostHog Flutter internal (the session replay owner), named by ArgumentForwarder.
package m3

interface SessionReplayOwner {
    val sessionReplayHandler: Handler?

    interface Handler {
        fun onSessionIdChanged()
    }
}
