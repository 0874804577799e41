// Stand-in for TTVideoEngine (not served here): an HLS master playlist's streams, and the
// app's choice of variant (by bandwidth) and rendition (by id); -1 leaves the choice to the engine.
package com.ss.ttvideoengine;

public interface TTVideoEnginePlayHLSChooseStreamCallback {
  void streamInfos(TTVideoEngineMasterPlaylist masterPlaylist);

  int chooseVariantBandWidth();

  int chooseRenditionInfoId(int renditionInfoCount);
}
