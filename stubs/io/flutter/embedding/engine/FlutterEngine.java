// Stands in for Flutter's Android embedding (io.flutter.embedding.engine.FlutterEngine). No Dart VM runs: the Dart
// side is played through dartExecutor.binaryMessenger (see DartMessenger).
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();

    public FlutterEngine(Context context) {
        platformViewsController.attach(context, dartExecutor.getBinaryMessenger());
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /**
     * Only disposes platform views; Flutter's destroy also removes plugins and stops the engine.
     */
    public void destroy() {
        platformViewsController.disposeAllViews();
    }
}
