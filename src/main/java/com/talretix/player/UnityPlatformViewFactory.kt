/*
 * Creates a new UnityPlatformView for every Flutter platform view request, passing it the Activity
 * given at construction and the Context that Flutter supplies.
 */
package com.talretix.player

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class UnityPlatformViewFactory(
    private val activity: Activity
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        return UnityPlatformView(activity, context)
    }
}
