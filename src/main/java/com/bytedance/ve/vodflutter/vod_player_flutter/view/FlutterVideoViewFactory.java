/*
 * Every create records the new view in a static map keyed by view id, replacing any earlier view
 * with that id, and FlutterVideoView.dispose removes it again. So getFlutterVideoView returns null
 * for an id that was never created or has already been disposed. The map is shared by all factory
 * instances.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter.view;

import android.content.Context;

import androidx.annotation.Nullable;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the player's platform views and keeps each by its view id until it is disposed, so that the
 * bridge can find the view that Dart names in setPlayerContainerView and preRenderFirstFrame.
 */
public class FlutterVideoViewFactory extends PlatformViewFactory {
    public static final String VIEW_TYPE = "com.vevideoengine.ttvideoengine.videoview";
    private static final Map<Integer, FlutterVideoView> VIEWS = new HashMap<>();

    public FlutterVideoViewFactory() {
        // Creation params are decoded with the standard codec, which is how the isSurfaceView map
        // reaches FlutterVideoView.
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        FlutterVideoView view = new FlutterVideoView(context, viewId, args);
        VIEWS.put(viewId, view);
        return view;
    }

    @Nullable
    public static FlutterVideoView getFlutterVideoView(int viewId) {
        return VIEWS.get(viewId);
    }

    static void remove(int viewId) {
        VIEWS.remove(viewId);
    }
}
