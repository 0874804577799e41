// Stand-in for Flutter's FlutterPlugin and its binding: what the engine hands a plugin on attach.
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  /** Paths of Flutter assets inside the APK's assets, as the engine bundles them. */
  interface FlutterAssets {
    String getAssetFilePathByName(String assetFileName);

    String getAssetFilePathByName(String assetFileName, String packageName);
  }

  /**
   * Unlike Flutter's binding, this stub offers no texture registry or engine.
   */
  class FlutterPluginBinding {
    private final Context applicationContext;
    private final BinaryMessenger binaryMessenger;
    private final PlatformViewRegistry platformViewRegistry;
    /**
     * Flutter resolves these paths through its loader's configurable assets folder; this stub
     * always uses flutter_assets.
     */
    private final FlutterAssets flutterAssets = new FlutterAssets() {
      @Override
      public String getAssetFilePathByName(String assetFileName) {
        return "flutter_assets/" + assetFileName;
      }

      @Override
      public String getAssetFilePathByName(String assetFileName, String packageName) {
        return getAssetFilePathByName("packages/" + packageName + "/" + assetFileName);
      }
    };

    public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger,
        PlatformViewRegistry platformViewRegistry) {
      this.applicationContext = applicationContext;
      this.binaryMessenger = binaryMessenger;
      this.platformViewRegistry = platformViewRegistry;
    }

    public Context getApplicationContext() {
      return applicationContext;
    }

    public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
      return platformViewRegistry;
    }

    public FlutterAssets getFlutterAssets() {
      return flutterAssets;
    }
  }
}
