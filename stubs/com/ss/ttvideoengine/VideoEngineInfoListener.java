// Stand-in for TTVideoEngine (not served here): keyed information from the engine.
package com.ss.ttvideoengine;

public interface VideoEngineInfoListener {
  void onVideoEngineInfos(VideoEngineInfos videoEngineInfos);
}
