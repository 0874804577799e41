// Stand-in for Flutter's PlatformViewRegistry, where plugins register their view factories by type.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
  boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
