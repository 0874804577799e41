package com.bytedance.ve.vodflutter.vod_player_flutter;

import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

import java.util.Map;

/** A player's event stream to Dart: events go out on the main thread while Dart listens. */
public class SampleEventChannel implements EventChannel.StreamHandler {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final EventChannel mEventChannel;
    private volatile EventChannel.EventSink mEventSink;

    public SampleEventChannel(FlutterPlugin.FlutterPluginBinding binding, String name) {
        mEventChannel = new EventChannel(binding.getBinaryMessenger(), name);
        mEventChannel.setStreamHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        mEventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        mEventSink = null;
    }

    public void sendEventToStream(Map<String, Object> event) {
        mMainHandler.post(() -> {
            EventChannel.EventSink sink = mEventSink;
            if (sink != null) {
                sink.success(event);
            }
        });
    }

    public void destroy() {
        mEventChannel.setStreamHandler(null);
        mEventSink = null;
    }
}
