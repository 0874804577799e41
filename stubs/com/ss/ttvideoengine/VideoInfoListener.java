// Stand-in for TTVideoEngine (not served here): the video model fetched for a vid.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.model.VideoModel;

public interface VideoInfoListener {
  boolean onFetchedVideoInfo(VideoModel videoModel);
}
