// Stand-in for TTVideoEngine (not served here): a source played from a URL, optionally cached
// under a key.
package com.ss.ttvideoengine.source;

import com.ss.ttvideoengine.strategy.source.StrategySource;

public class DirectUrlSource implements StrategySource {
  public final String vid;
  public final String url;
  public final String cacheKey;

  public DirectUrlSource(String vid, String url, String cacheKey) {
    this.vid = vid;
    this.url = url;
    this.cacheKey = cacheKey;
  }

  @Override
  public String vid() {
    return vid;
  }
}
