// Stands in for the Bazaar store's referrer provider service (the component
// com.farsitel.bazaar/.referrerprovider.ReferrerProviderServiceImpl that the app binds with the action
// com.cafebazaar.referrer.BIND). The store is another program: this is only the binder it hands out, answering
// transaction 1 (read the referrer) and 2 (consume it). It holds the referrer bundle that a test or the start
// example gives it, and none by default. Under Robolectric, BazaarStoreRegistration.install (test code) registers
// it for that component and action.
package com.farsitel.bazaar.referrerprovider;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

public class ReferrerProviderServiceImpl extends Binder {
    public static final String DESCRIPTOR = "com.farsitel.bazaar.referrerprovider.ReferrerProviderService";
    public static final String ACTION_BIND = "com.cafebazaar.referrer.BIND";

    /** The referrer the store holds for the installed app; null when it holds none or it was consumed. */
    public volatile Bundle referrer;
    /** The install time the app passed with its last consume, or -1 before any. */
    public volatile long consumedInstallTime = -1;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1: {
                data.enforceInterface(DESCRIPTOR);
                data.readString();
                reply.writeNoException();
                Bundle held = referrer;
                if (held == null) {
                    reply.writeInt(0);
                } else {
                    reply.writeInt(1);
                    held.writeToParcel(reply, 0);
                }
                return true;
            }
            case 2: {
                data.enforceInterface(DESCRIPTOR);
                data.readString();
                consumedInstallTime = data.readLong();
                // A consumed referrer is not handed out again.
                referrer = null;
                reply.writeNoException();
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
