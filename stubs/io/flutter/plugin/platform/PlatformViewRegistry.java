// Stands in for Flutter's Android embedding (io.flutter.plugin.platform.PlatformViewRegistry).
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** Registers factory for viewType; false when the type already has one. */
    boolean registerViewFactory(String viewType, PlatformViewFactory factory);
}
