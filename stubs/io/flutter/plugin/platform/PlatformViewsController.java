// Stands in for Flutter's Android embedding (io.flutter.plugin.platform.PlatformViewsController). Dart creates and
// disposes platform views through the "flutter/platform_views" method channel: "create" {id, viewType, params}
// calls the registered factory and adds the view to the FlutterView; "dispose" {id} removes it and disposes it.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlatformViewsController {
    public static final String CHANNEL = "flutter/platform_views";

    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new LinkedHashMap<>();
    private final PlatformViewRegistry registry = (viewType, factory) -> {
        if (factories.containsKey(viewType)) return false;
        factories.put(viewType, factory);
        return true;
    };
    private Context context;
    private ViewGroup flutterView;

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public void attach(Context context, BinaryMessenger messenger) {
        this.context = context;
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler(this::onMethodCall);
    }

    public void attachToView(ViewGroup flutterView) {
        this.flutterView = flutterView;
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("create")) {
            int id = call.<Number>argument("id").intValue();
            String viewType = call.argument("viewType");
            PlatformViewFactory factory = factories.get(viewType);
            if (factory == null) {
                result.error("error", "Trying to create a platform view of unregistered type: " + viewType, null);
                return;
            }
            if (views.containsKey(id)) {
                result.error("error", "Trying to create an already created platform view, view id: " + id, null);
                return;
            }
            // Params go to the factory as sent, where Flutter first decodes them with the
            // factory's create-args codec.
            PlatformView view = factory.create(context, id, call.argument("params"));
            views.put(id, view);
            if (flutterView != null) {
                // Each view fills the FlutterView here, while Flutter sizes it by the size Dart
                // sends.
                flutterView.addView(view.getView(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            result.success(null);
        } else if (call.method.equals("dispose")) {
            int id = call.<Number>argument("id").intValue();
            if (!views.containsKey(id)) {
                result.error("error", "Trying to dispose a platform view with unknown id: " + id, null);
                return;
            }
            disposeView(id);
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    private void disposeView(int id) {
        PlatformView view = views.remove(id);
        View androidView = view.getView();
        if (androidView != null && androidView.getParent() instanceof ViewGroup) {
            ((ViewGroup) androidView.getParent()).removeView(androidView);
        }
        view.dispose();
    }

    /** Disposes every view still shown, as Flutter does when its engine is destroyed. */
    public void disposeAllViews() {
        for (Integer id : new ArrayList<>(views.keySet())) {
            disposeView(id);
        }
    }
}
