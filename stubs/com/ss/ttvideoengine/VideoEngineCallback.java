// Stand-in for TTVideoEngine (not served here): playback callbacks, on the main thread.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.utils.Error;

public interface VideoEngineCallback {
  void onPlaybackStateChanged(TTVideoEngine engine, int playbackState);

  void onLoadStateChanged(TTVideoEngine engine, int loadState);

  void onVideoSizeChanged(TTVideoEngine engine, int width, int height);

  void onBufferingUpdate(TTVideoEngine engine, int percent);

  void onPrepared(TTVideoEngine engine);

  void onRenderStart(TTVideoEngine engine);

  void onCompletion(TTVideoEngine engine);

  void onError(Error error);

  void onCurrentPlaybackTimeUpdate(TTVideoEngine engine, int time);

  void onVideoStreamBitrateChanged(Resolution resolution, int bitrate);
}
