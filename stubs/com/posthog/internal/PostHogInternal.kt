// Stand-ins for PostHog internals named by the app.* library cases: called members only, not a
// working analytics client. Helpers whose library behaviour this program doesn't need throw
// UnsupportedOperationException.
package com.posthog.internal

import com.posthog.android.e_2
import java.lang.reflect.Type

fun interface PostHogLogger {
    fun R(message: String)
}

fun interface PostHogDateProvider {
    fun currentTimeMillis(): Long
}

class PostHogApiError(val statusCode: Int, message: String?) : RuntimeException(message)

interface PostHogFlagsRequest

/** The type a flags request is serialized as. */
class B_2 {
    val type: Type = PostHogFlagsRequest::class.java
}

/** The type a batch of log records is serialized as. */
class F_2 {
    val type: Type = List::class.java
}

/** The API client: its config, host, and request building and sending. */
interface G_2 {
    val a: Config
    fun f(): String
    fun j(url: String, method: String, body: x_2): Any?
    fun d(request: Any?)

    interface Config {
        val sdkName: String
        val sdkVersion: String
        val token: String
        fun serializer(): Serializer
    }

    interface Serializer {
        val a: Json
    }

    interface Json {
        fun toJson(value: Any, type: Type, writer: Appendable)
    }
}

/** A request body writer. */
class x_2(api: G_2, kind: Int, body: Any?, url: String)

/** A push registration intent. */
interface T_2 {
    val d: Any?
    fun a(): String?
    fun b(): String?
    fun c(): String?
}

/** The push registration manager. */
abstract class Z {
    abstract val m: Boolean
    abstract val a: e_2
    abstract val b: Api
    abstract val d: Holder
    abstract fun b(intent: T_2)
    abstract fun c(): T_2?
    abstract fun d(): Stored?
    abstract fun g(token: String, name: String, platform: String)

    interface Api {
        fun l(method: String, distinctId: String?, token: String?, extra: Any?, deviceId: String?, authToken: String)
    }

    interface Holder {
        val b: Any?
    }

    interface Stored {
        fun b(): String?
    }

    companion object {
        fun f(error: Throwable): Boolean = throw UnsupportedOperationException()
    }
}

/** Remote feature flags. */
interface l0_2 {
    val F: Boolean
    fun l(name: String): Boolean
}
