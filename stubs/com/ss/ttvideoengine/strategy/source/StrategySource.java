// Stand-in for TTVideoEngine (not served here): a source the engine can play, by its vid.
package com.ss.ttvideoengine.strategy.source;

public interface StrategySource {
  String vid();
}
