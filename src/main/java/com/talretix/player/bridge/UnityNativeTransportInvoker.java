/*
 * Adapts UnityNativeTransport.sendUnityMessage to the three-argument CommandSender callback,
 * casting each argument to String and passing back the send result.
 */
package com.talretix.player.bridge;

import callbacks.CommandSender;

public final class UnityNativeTransportInvoker implements CommandSender {

    @Override
    public final Object invoke(Object objectName, Object methodName, Object value) {
        return UnityNativeTransport.sendUnityMessage((String) objectName, (String) methodName, (String) value);
    }
}
