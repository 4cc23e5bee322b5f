// Stand-ins for the webview Flutter plugin's client proxies, named by the app.* library cases:
// called members only.
package io.flutter.plugins.webviewflutter

import android.net.http.SslError
import android.os.Message
import android.webkit.ClientCertRequest
import android.webkit.JsPromptResult
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

interface ResultCompat

abstract class WebViewClientProxyApi {
    abstract class WebViewClientImpl {
        /**
         * Each helper here only throws UnsupportedOperationException, whereas the plugin's
         * WebViewClient implementation forwards these callbacks, such as form resubmission,
         * request errors, SSL errors and client certificate requests, to its Dart side.
         */
        companion object {
            @JvmStatic fun b(client: WebViewClientImpl, view: WebView, dontResend: Message, resend: Message) { throw UnsupportedOperationException() }
            @JvmStatic fun e(client: WebViewClientImpl, view: WebView, request: WebResourceRequest) { throw UnsupportedOperationException() }
            @JvmStatic fun i(client: WebViewClientImpl, view: WebView, request: WebResourceRequest, error: WebResourceError) { throw UnsupportedOperationException() }
            @JvmStatic fun k(client: WebViewClientImpl, view: WebView, request: WebResourceRequest, response: WebResourceResponse) { throw UnsupportedOperationException() }
            @JvmStatic fun n(client: WebViewClientImpl, view: WebView, handler: SslErrorHandler, error: SslError) { throw UnsupportedOperationException() }
            @JvmStatic fun s(client: WebViewClientImpl, view: WebView, request: ClientCertRequest) { throw UnsupportedOperationException() }
        }
    }
}

abstract class WebChromeClientProxyApi {
    abstract class WebChromeClientImpl {
        companion object {
            fun j(client: WebChromeClientImpl, result: JsPromptResult, callback: ResultCompat) { throw UnsupportedOperationException() }
        }
    }
}
