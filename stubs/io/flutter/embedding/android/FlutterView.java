// Stands in for Flutter's Android embedding (io.flutter.embedding.android.FlutterView): the view that shows Flutter's
// UI, holding its FlutterSurfaceView; platform views that Dart shows are added to it.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public FlutterView(Context context) {
        super(context);
        addView(new FlutterSurfaceView(context), new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
