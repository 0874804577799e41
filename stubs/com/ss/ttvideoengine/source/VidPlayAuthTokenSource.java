// Stand-in for TTVideoEngine (not served here): a source fetched from the server by vid and
// play auth token.
package com.ss.ttvideoengine.source;

import com.ss.ttvideoengine.strategy.source.StrategySource;

public class VidPlayAuthTokenSource implements StrategySource {
  public final String vid;
  public final String playAuthToken;

  public VidPlayAuthTokenSource(String vid, String playAuthToken) {
    this.vid = vid;
    this.playAuthToken = playAuthToken;
  }

  @Override
  public String vid() {
    return vid;
  }
}
