// Stands in for Flutter's Android embedding (io.flutter.embedding.android.FlutterSurfaceView): the SurfaceView that
// Flutter renders into. This stand-in renders nothing.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.SurfaceView;

public class FlutterSurfaceView extends SurfaceView {
    public FlutterSurfaceView(Context context) {
        super(context);
    }
}
