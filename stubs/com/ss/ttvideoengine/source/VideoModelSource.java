// Stand-in for TTVideoEngine (not served here): a source given as a video model.
package com.ss.ttvideoengine.source;

import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.strategy.source.StrategySource;

public class VideoModelSource implements StrategySource {
  public final VideoModel videoModel;

  public VideoModelSource(VideoModel videoModel) {
    this.videoModel = videoModel;
  }

  @Override
  public String vid() {
    return videoModel.vid;
  }
}
