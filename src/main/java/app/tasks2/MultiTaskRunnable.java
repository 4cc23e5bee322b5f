/*
 * Runnable that performs one deferred call chosen by kind, with up to four arguments cast to the
 * types each branch expects. The branches show a chat notification, and pass camera capture
 * completion, progress or failure on to a capture callback. Others start a Firebase app through
 * the Flutter core plugin and pass WebView client events to static handlers. The rest take a
 * screenshot for a thread that waits on a latch, install a window callback and draw listener, or
 * report an error on a pending result. A mismatched kind and argument set fails with
 * ClassCastException when run executes.
 */
package app.tasks2;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.camera.camera2.internal.n;

import callbacks.Observer;

import channels.PendingResult;

import com.talretix.player.notifications.ChatNotificationPayload;
import com.talretix.player.notifications.ChatNotificationRenderer;

import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;
import io.sentry.android.core.N_2;
import io.sentry.android.core.ScreenshotEventProcessor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import tasks.ResultSource;

public final class MultiTaskRunnable implements java.lang.Runnable {
    /**
     * Selects the branch in run and is passed last to the constructor; any value not matched,
     * including negatives, reports an error on a pending result.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public MultiTaskRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.first;
                ChatNotificationPayload payload = (ChatNotificationPayload) this.second;
                Observer onValue = (Observer) this.third;
                Observer onError = (Observer) this.fourth;
                // The renderer receives the context, the payload and both observers unchanged.
                ChatNotificationRenderer.showNotification(context, payload, onValue, onError);
                return;
            case 1:
                ((CameraCaptureSession.CaptureCallback) ((n) this.first).b).onCaptureCompleted((CameraCaptureSession) this.second, (CaptureRequest) this.third, (TotalCaptureResult) this.fourth);
                return;
            case 2:
                ((CameraCaptureSession.CaptureCallback) ((n) this.first).b).onCaptureProgressed((CameraCaptureSession) this.second, (CaptureRequest) this.third, (CaptureResult) this.fourth);
                return;
            case 3:
                ((CameraCaptureSession.CaptureCallback) ((n) this.first).b).onCaptureFailed((CameraCaptureSession) this.second, (CaptureRequest) this.third, (CaptureFailure) this.fourth);
                return;
            case 4:
                GeneratedAndroidFirebaseCore.CoreFirebaseOptions coreFirebaseOptions = (GeneratedAndroidFirebaseCore.CoreFirebaseOptions) this.second;
                String name = (String) this.third;
                ResultSource source = (ResultSource) this.fourth;
                // Passes the plugin instance, the options, the app name and the result source to
                // the plugin's static k method.
                FlutterFirebaseCorePlugin.k((FlutterFirebaseCorePlugin) this.first, coreFirebaseOptions, name, source);
                return;
            case 5:
                // Kinds 5 to 8 pass WebView client events to static methods of WebViewClientImpl,
                // with the client instance as the first argument.
                WebViewClientProxyApi.WebViewClientImpl.b((WebViewClientProxyApi.WebViewClientImpl) this.first, (WebView) this.second, (Message) this.third, (Message) this.fourth);
                return;
            case 6:
                WebViewClientProxyApi.WebViewClientImpl.n((WebViewClientProxyApi.WebViewClientImpl) this.first, (WebView) this.second, (SslErrorHandler) this.third, (SslError) this.fourth);
                return;
            case 7:
                WebViewClientProxyApi.WebViewClientImpl.i((WebViewClientProxyApi.WebViewClientImpl) this.first, (WebView) this.second, (WebResourceRequest) this.third, (WebResourceError) this.fourth);
                return;
            case 8:
                WebViewClientProxyApi.WebViewClientImpl.k((WebViewClientProxyApi.WebViewClientImpl) this.first, (WebView) this.second, (WebResourceRequest) this.third, (WebResourceResponse) this.fourth);
                return;
            case 9:
                AtomicReference atomicReference = (AtomicReference) this.second;
                Activity activity = (Activity) this.third;
                CountDownLatch countDownLatch = (CountDownLatch) this.fourth;
                ScreenshotEventProcessor screenshotEventProcessor = (ScreenshotEventProcessor) this.first;
                screenshotEventProcessor.getClass();
                try {
                    // The screenshot taken from the activity is stored in the atomic reference for
                    // the waiting thread to read.
                    atomicReference.set(screenshotEventProcessor.b(activity));
                    return;
                } finally {
                    // Counting down in finally releases any thread waiting on the latch even when
                    // the capture throws; in that case the reference keeps its earlier value.
                    countDownLatch.countDown();
                }
            case 10:
                Window window = (Window) this.first;
                View decorView = window.peekDecorView();
                // With no decor view yet, nothing is installed: the window callback stays as it is
                // and no draw listener is added.
                if (decorView != null) {
                    window.setCallback((Window.Callback) this.second);
                    Runnable runnable = (Runnable) this.third;
                    io.sentry.android.core.internal.util.h_2 drawListener = new io.sentry.android.core.internal.util.h_2(decorView, runnable);
                    ((N_2) this.fourth).getClass();
                    ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
                    // The listener built from the decor view and the runnable is attached to the
                    // decor view's tree observer.
                    viewTreeObserver.addOnDrawListener(drawListener);
                    return;
                }
                return;
            default:
                ((PendingResult) this.first).result.error((String) this.second, (String) this.third, this.fourth);
                return;
        }
    }
}
