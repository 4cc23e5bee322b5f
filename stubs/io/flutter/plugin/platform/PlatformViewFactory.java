// Stands in for Flutter's Android embedding (io.flutter.plugin.platform.PlatformViewFactory): creates the platform
// view of one view type when Dart shows it.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /**
     * Drops the codec Flutter keeps for getCreateArgsCodec.
     */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
