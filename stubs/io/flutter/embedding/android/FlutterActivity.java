// Stands in for Flutter's Android embedding (io.flutter.embedding.android.FlutterActivity): an Activity that creates
// its FlutterEngine in onCreate, lets the subclass configure it (channels, platform views), and shows a FlutterView.
// A test holding the activity reaches the Dart side through getFlutterEngine().getDartExecutor().getBinaryMessenger().
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    public static final int FLUTTER_VIEW_ID = View.generateViewId();

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        FlutterView flutterView = new FlutterView(this);
        flutterView.setId(FLUTTER_VIEW_ID);
        setContentView(flutterView);
        flutterEngine.getPlatformViewsController().attachToView(flutterView);
    }

    /**
     * This is empty here, while Flutter's version registers the app's generated plugins, so no
     * plugin is attached unless a subclass adds it itself.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flutterEngine.destroy();
    }
}
