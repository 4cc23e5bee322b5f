/*
 * Stores up to three untyped arguments and one int, then casts them on run according to caseIndex.
 * Cases 0 and 1 hand image work back to GameActivity, either loading an image from a URL string or
 * applying a bitmap that is already loaded. Any other index runs an upload step. That step runs a
 * cleanup task under the store's guard, then delivers if a network is connected and reschedules
 * the delivery under the guard if not.
 */
package com.talretix.player;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.google.android.datatransport.runtime.synchronization.SynchronizationException;

import dispatch.DispatchRunnable;

import storage.EventRepository;
import storage.LocalEventStore;

import sync.CriticalSectionGuard;

import transport.DeliveryContext;

import upload.RescheduleTask;
import upload.RetryScheduler;
import upload.UploadRunner;

public final class DeferredImageTask implements Runnable {
    public final int caseIndex;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final int intArg;

    /**
     * Fixes caseIndex at 1, so a task built here always applies the bitmap; token rides in intArg
     * and goes back to applyLoadedBitmap.
     */
    public DeferredImageTask(int token, GameActivity activity, Bitmap bitmap, ImageView imageView) {
        this.caseIndex = 1;
        this.intArg = token;
        this.firstArg = activity;
        this.secondArg = bitmap;
        this.thirdArg = imageView;
    }

    /**
     * Callers must pass objects whose types match the casts in run for the chosen caseIndex, or
     * run throws ClassCastException.
     */
    public DeferredImageTask(Object secondArg, Object firstArg, int intArg, Object thirdArg, int caseIndex) {
        this.caseIndex = caseIndex;
        this.secondArg = secondArg;
        this.firstArg = firstArg;
        this.intArg = intArg;
        this.thirdArg = thirdArg;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                GameActivity.loadImageFromUrl((String) this.secondArg, (GameActivity) this.firstArg, this.intArg, (ImageView) this.thirdArg);
                return;
            case 1:
                GameActivity.applyLoadedBitmap(this.intArg, (GameActivity) this.firstArg, (Bitmap) this.secondArg, (ImageView) this.thirdArg);
                return;
            default:
                DeliveryContext deliveryContext = (DeliveryContext) this.firstArg;
                int attempt = this.intArg;
                Runnable onComplete = (Runnable) this.thirdArg;
                UploadRunner uploadRunner = (UploadRunner) this.secondArg;
                // The guard is later cast to LocalEventStore, so for this case it must be that
                // type.
                CriticalSectionGuard guard = uploadRunner.guard;
                try {
                    EventRepository eventRepository = uploadRunner.eventRepository;
                    DispatchRunnable cleanupTask = new DispatchRunnable(eventRepository, 26);
                    LocalEventStore eventStore = (LocalEventStore) guard;
                    eventStore.runGuarded(cleanupTask);
                    NetworkInfo networkInfo = ((ConnectivityManager) uploadRunner.context.getSystemService("connectivity")).getActiveNetworkInfo();
                    // Without a connection the delivery is rescheduled instead of attempted.
                    if (networkInfo == null || !networkInfo.isConnected()) {
                        RescheduleTask rescheduleTask = new RescheduleTask(uploadRunner, deliveryContext, attempt);
                        eventStore.runGuarded(rescheduleTask);
                    } else {
                        uploadRunner.deliver(deliveryContext, attempt);
                    }
                } catch (SynchronizationException unused) {
                    RetryScheduler retryScheduler = uploadRunner.retryScheduler;
                    attempt += 1;
                    retryScheduler.schedule(deliveryContext, attempt, false);
                } finally {
                    onComplete.run();
                }
        }
    }
}
