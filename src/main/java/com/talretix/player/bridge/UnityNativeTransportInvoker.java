package com.talretix.player.bridge;

import callbacks.CommandSender;

public final class UnityNativeTransportInvoker implements CommandSender {

    @Override
    public final Object invoke(Object first, Object second, Object third) {
        // A non-String argument throws ClassCastException. A null passes the cast unchanged.
        return UnityNativeTransport.sendUnityMessage((String) first, (String) second, (String) third);
    }
}
