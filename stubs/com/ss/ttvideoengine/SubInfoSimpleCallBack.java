// Stand-in for TTVideoEngine (not served here): subtitle callbacks, each empty until overridden.
package com.ss.ttvideoengine;

import com.ss.ttvideoengine.utils.Error;

public abstract class SubInfoSimpleCallBack {
  public void onSubPathInfo(String info, Error error) {}

  public void onSubSwitchCompleted(int result, int subId) {}

  public void onSubLoadFinished(int finish) {}

  public void onSubLoadFinished2(int status, String infoString) {}

  public void onSubInfoCallback(int infoType, String infoString) {}
}
