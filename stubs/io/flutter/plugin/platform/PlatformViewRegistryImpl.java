// Stand-in for the Flutter engine's registry: keeps each factory for the engine to create views with.
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

public final class PlatformViewRegistryImpl implements PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new HashMap<>();

  @Override
  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    return factories.putIfAbsent(viewTypeId, factory) == null;
  }

  public PlatformViewFactory getFactory(String viewTypeId) {
    return factories.get(viewTypeId);
  }
}
