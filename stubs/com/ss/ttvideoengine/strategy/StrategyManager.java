// Stand-in for TTVideoEngine (not served here): the sources that engines have been given.
package com.ss.ttvideoengine.strategy;

import com.ss.ttvideoengine.strategy.source.StrategySource;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StrategyManager {
  private static final StrategyManager INSTANCE = new StrategyManager();
  private final List<StrategySource> sources = new CopyOnWriteArrayList<>();

  public static StrategyManager instance() {
    return INSTANCE;
  }

  public List<StrategySource> getSource() {
    return sources;
  }
}
