/*
 * Wires the plugin into a Flutter engine: on attach it registers the bridge's global method
 * channel with the application context and a factory for the player's platform view under its view
 * type, and on detach it hands teardown to the bridge's static hook.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import androidx.annotation.NonNull;

import com.bytedance.ve.vodflutter.vod_player_flutter.view.FlutterVideoViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/** The video player plugin: registers the global channel and the player's platform view. */
public class VodPlayerFlutterPlugin implements FlutterPlugin {
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        TTVideoEngineBridge.registerChannel(binding, binding.getApplicationContext());
        binding.getPlatformViewRegistry().registerViewFactory(FlutterVideoViewFactory.VIEW_TYPE, new FlutterVideoViewFactory());
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        TTVideoEngineBridge.onDetachedFromEngineStatic();
    }
}
