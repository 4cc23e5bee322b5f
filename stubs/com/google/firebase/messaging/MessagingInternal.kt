// Stand-ins for Firebase Messaging internals named by the app.* library cases: called members
// only, not a working push service. Helpers whose library behaviour this program doesn't need
// throw UnsupportedOperationException.
package com.google.firebase.messaging

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.ArrayDeque

abstract class FirebaseMessaging {
    abstract fun k()
}

/** The messaging service's intent handler. */
interface g {
    fun handleIntent(intent: Intent)
}

object G_2 {
    @JvmStatic
    fun c(context: Context, intent: Intent): ComponentName? = throw UnsupportedOperationException()
}

/** An intent whose processing took too long: the intent (a) and its completion (b). */
interface I_2 {
    val a: Intent
    val b: Completion

    interface Completion {
        fun d(result: Any?)
    }
}

/** A subscriber entry. */
interface o_2 {
    val a: Subscriber

    interface Subscriber {
        val e: Any?
        fun e(): Boolean
    }
}

/** Starts the messaging service: the resolved class name (a) and the queued intents (d). */
abstract class w_2 {
    @JvmField var a: String? = null
    @JvmField val d = ArrayDeque<Intent>()
    abstract fun s(context: Context): Boolean

    companion object {
        @JvmStatic
        fun o(): w_2 = throw UnsupportedOperationException()
    }
}
