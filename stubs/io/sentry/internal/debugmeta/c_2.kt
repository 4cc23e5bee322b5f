// Stand-in for a Sentry internal that takes a request result, named by DispatchingConsumer.
package io.sentry.internal.debugmeta

import requests.RequestResult

interface c_2 {
    fun p(result: RequestResult)
}
