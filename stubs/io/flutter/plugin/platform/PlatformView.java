// Stands in for Flutter's Android embedding (io.flutter.plugin.platform.PlatformView): an Android view that Dart
// places in its widget tree.
package io.flutter.plugin.platform;

import android.view.View;

/**
 * Lacks Flutter's default lifecycle hooks.
 */
public interface PlatformView {
    View getView();

    void dispose();
}
