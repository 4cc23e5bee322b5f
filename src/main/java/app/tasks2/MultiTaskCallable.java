/*
 * Callable that runs one of several background jobs chosen by kind and returns its result. The
 * jobs are: the chat notification renderer's load, delivering a Firebase Messaging intent to the
 * app's messaging service, serializing an io.sentry payload to bytes, returning Q_2.c's result for
 * Sentry Android options, and compressing a screenshot bitmap to PNG. The first and second fields
 * carry the job's inputs and are cast to the types each branch expects, so a mismatched kind and
 * argument pair fails with ClassCastException when call runs. Kinds 2 to 7 share one pattern: a
 * serializer writes the payload through a buffered writer into an in-memory byte stream, and that
 * stream's bytes are returned.
 */
package app.tasks2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.util.Log;

import com.talretix.player.notifications.ChatNotificationRenderer;
import com.google.firebase.messaging.G_2;
import com.google.firebase.messaging.w_2;

import io.sentry.F1_2;
import io.sentry.I2_2;
import io.sentry.ILogger;
import io.sentry.P1_2;
import io.sentry.SentryLevel;
import io.sentry.W2_2;
import io.sentry.android.core.O_2;
import io.sentry.android.core.Q_2;
import io.sentry.android.core.ScreenshotEventProcessor;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.e0_2;
import io.sentry.f2_2;
import io.sentry.j2_2;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayDeque;
import java.util.concurrent.Callable;

public final class MultiTaskCallable implements Callable {
    /**
     * Selects the branch in call; any value not matched, including negatives, falls to the
     * screenshot compression branch.
     */
    public final int kind;
    /**
     * The inputs' runtime types depend on kind; for example, kind 1 needs a Context first and an
     * Intent second, and kinds 2 to 7 need a serializer first.
     */
    public final Object first;
    public final Object second;

    public MultiTaskCallable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() throws Exception {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.first;
                String format = (String) this.second;
                // Returns whatever the renderer loads for this context and string, with no extra
                // handling.
                return ChatNotificationRenderer.load(context, format);
            case 1:
                Context appContext = (Context) this.first;
                Intent intent = (Intent) this.second;
                // starter holds the state used below: d is the queue the incoming intent is
                // appended to, and a caches the resolved service class name across calls.
                w_2 starter = w_2.o();
                starter.getClass();
                Log.isLoggable("FirebaseMessaging", 3);
                ((ArrayDeque) starter.d).offer(intent);
                // The intent that is actually started is a new one carrying the messaging event
                // action and limited to this app's package; the original intent travels only
                // through the queue.
                Intent serviceIntent = new Intent("com.google.firebase.MESSAGING_EVENT");
                serviceIntent.setPackage(appContext.getPackageName());
                String className;
                // Locking on starter stops concurrent calls from resolving and writing the cached
                // name at the same time; once a is set, later calls skip the package manager
                // lookup.
                synchronized (starter) {
                    className = (String) starter.a;
                    if (className == null) {
                        ResolveInfo resolveService = appContext.getPackageManager().resolveService(serviceIntent, 0);
                        ServiceInfo serviceInfo = resolveService == null ? null : resolveService.serviceInfo;
                        // When nothing resolves, a stays null, so the next call tries the lookup
                        // again.
                        if (serviceInfo == null) {
                            Log.e("FirebaseMessaging", "Failed to resolve target intent service, skipping classname enforcement");
                        } else if (appContext.getPackageName().equals(serviceInfo.packageName) && serviceInfo.name != null) {
                            String serviceName = serviceInfo.name;
                            // A leading dot means the name is relative to the package
                            if (serviceName.startsWith(".")) {
                                // For package com.example.app and service name .MsgService, the
                                // cached name becomes com.example.app.MsgService.
                                starter.a = appContext.getPackageName() + serviceInfo.name;
                            } else {
                                starter.a = serviceInfo.name;
                            }
                            className = (String) starter.a;
                        } else {
                            Log.e("FirebaseMessaging",
                                    "Error resolving target intent service, skipping classname enforcement. Resolved service was: "
                                    + serviceInfo.packageName + "/" + serviceInfo.name);
                        }
                    }
                }
                // Without a cached name, the intent is started with only its action and package
                // set.
                if (className != null) {
                    Log.isLoggable("FirebaseMessaging", 3);
                    serviceIntent.setClassName(appContext.getPackageName(), className);
                }
                try {
                    // starter.s decides whether the intent goes to startService directly or
                    // through G_2.c; either way, a null result means no service was found and
                    // gives 404.
                    if ((!starter.s(appContext) ? appContext.startService(serviceIntent) : G_2.c(appContext, serviceIntent)) == null) {
                        Log.e("FirebaseMessaging", "Error while delivering the message: ServiceIntent not found.");
                        return 404;
                    }
                    // -1 marks a successful start. The other codes are 404 when no service was
                    // found, 401 for a SecurityException and 402 for an IllegalStateException.
                    return -1;
                } catch (SecurityException e) {
                    Log.e("FirebaseMessaging", "Error while delivering the message to the serviceIntent", e);
                    return 401;
                } catch (IllegalStateException e2) {
                    Log.e("FirebaseMessaging", "Failed to start service while in background: " + e2);
                    return 402;
                }
            case 2:
                // The serializer writes the payload as text, and the writer encodes it with the
                // charset in P1_2.d into the in-memory stream.
                e0_2 serializer = (e0_2) this.first;
                I2_2 payload = (I2_2) this.second;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(byteArrayOutputStream, P1_2.d));
                    try {
                        // If writing throws, the catch below closes the writer, attaches any close
                        // failure as suppressed, and rethrows the original error.
                        serializer.b(payload, bufferedWriter);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        bufferedWriter.close();
                        byteArrayOutputStream.close();
                        return byteArray;
                    } catch (Throwable error) {
                        try {
                            bufferedWriter.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                } catch (Throwable error) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            case 3:
                // Kinds 3 to 7 repeat the kind 2 steps with a different payload type.
                e0_2 serializer2 = (e0_2) this.first;
                F1_2 payload2 = (F1_2) this.second;
                ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
                try {
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(byteArrayOutputStream2, P1_2.d));
                    try {
                        serializer2.b(payload2, bufferedWriter);
                        byte[] byteArray = byteArrayOutputStream2.toByteArray();
                        bufferedWriter.close();
                        byteArrayOutputStream2.close();
                        return byteArray;
                    } catch (Throwable error) {
                        try {
                            bufferedWriter.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                } catch (Throwable error) {
                    try {
                        byteArrayOutputStream2.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            case 4:
                e0_2 serializer3 = (e0_2) this.first;
                W2_2 payload3 = (W2_2) this.second;
                ByteArrayOutputStream byteArrayOutputStream3 = new ByteArrayOutputStream();
                try {
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(byteArrayOutputStream3, P1_2.d));
                    try {
                        serializer3.b(payload3, bufferedWriter);
                        byte[] byteArray = byteArrayOutputStream3.toByteArray();
                        bufferedWriter.close();
                        byteArrayOutputStream3.close();
                        return byteArray;
                    } catch (Throwable error) {
                        try {
                            bufferedWriter.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                } catch (Throwable error) {
                    try {
                        byteArrayOutputStream3.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            case 5:
                e0_2 serializer4 = (e0_2) this.first;
                f2_2 payload4 = (f2_2) this.second;
                ByteArrayOutputStream byteArrayOutputStream4 = new ByteArrayOutputStream();
                try {
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(byteArrayOutputStream4, P1_2.d));
                    try {
                        serializer4.b(payload4, bufferedWriter);
                        byte[] byteArray = byteArrayOutputStream4.toByteArray();
                        bufferedWriter.close();
                        byteArrayOutputStream4.close();
                        return byteArray;
                    } catch (Throwable error) {
                        try {
                            bufferedWriter.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                } catch (Throwable error) {
                    try {
                        byteArrayOutputStream4.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            case 6:
                e0_2 serializer5 = (e0_2) this.first;
                // The client report is serialized with the same steps and error handling as the
                // other payloads.
                io.sentry.clientreport.b_2 clientReport = (io.sentry.clientreport.b_2) this.second;
                ByteArrayOutputStream byteArrayOutputStream5 = new ByteArrayOutputStream();
                try {
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(byteArrayOutputStream5, P1_2.d));
                    try {
                        serializer5.b(clientReport, bufferedWriter);
                        byte[] byteArray = byteArrayOutputStream5.toByteArray();
                        bufferedWriter.close();
                        byteArrayOutputStream5.close();
                        return byteArray;
                    } catch (Throwable error) {
                        try {
                            bufferedWriter.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                } catch (Throwable error) {
                    try {
                        byteArrayOutputStream5.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            case 7:
                e0_2 serializer6 = (e0_2) this.first;
                j2_2 payload6 = (j2_2) this.second;
                ByteArrayOutputStream byteArrayOutputStream6 = new ByteArrayOutputStream();
                try {
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(byteArrayOutputStream6, P1_2.d));
                    try {
                        serializer6.b(payload6, bufferedWriter);
                        byte[] byteArray = byteArrayOutputStream6.toByteArray();
                        bufferedWriter.close();
                        byteArrayOutputStream6.close();
                        return byteArray;
                    } catch (Throwable error) {
                        try {
                            bufferedWriter.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                } catch (Throwable error) {
                    try {
                        byteArrayOutputStream6.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
            case 8:
                O_2 source = (O_2) this.first;
                SentryAndroidOptions sentryAndroidOptions = (SentryAndroidOptions) this.second;
                // Returns Q_2.c's result for the source's a field and these options, without
                // further handling.
                return Q_2.c(source.a, sentryAndroidOptions);
            default:
                // Compresses a screenshot bitmap to PNG bytes; every failure path returns null
                // rather than throwing.
                ScreenshotEventProcessor screenshotEventProcessor = (ScreenshotEventProcessor) this.first;
                ILogger logger = screenshotEventProcessor.a.getLogger();
                Bitmap bitmap = (Bitmap) this.second;
                // A recycled bitmap can no longer be read, so compression is not attempted.
                if (bitmap.isRecycled()) {
                    return null;
                }
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try {
                        // PNG is lossless, so the quality argument 0 does not reduce image
                        // quality.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 0, output);
                        // Once compressed, the bitmap is recycled whether or not any bytes came
                        // out, so the caller must not use it afterward.
                        bitmap.recycle();
                        // An empty result counts as no screenshot: it is logged at debug level and
                        // null is returned.
                        if (output.size() > 0) {
                            byte[] byteArray = output.toByteArray();
                            output.close();
                            return byteArray;
                        }
                        logger.k(SentryLevel.DEBUG, "Screenshot is 0 bytes, not attaching the image.");
                        output.close();
                        return null;
                    } catch (Throwable error) {
                        try {
                            output.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                } catch (Throwable error) {
                    logger.x(SentryLevel.ERROR, "Compressing bitmap failed.", error);
                    return null;
                }
        }
    }
}
