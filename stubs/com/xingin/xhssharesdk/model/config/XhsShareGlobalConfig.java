// Stand-in for the Xiaohongshu share SDK (not served here): settings given on registration.
package com.xingin.xhssharesdk.model.config;

public final class XhsShareGlobalConfig {
  public boolean enableLog;
  public boolean clearCacheWhenShareComplete;

  public XhsShareGlobalConfig setEnableLog(boolean enableLog) {
    this.enableLog = enableLog;
    return this;
  }

  public XhsShareGlobalConfig setClearCacheWhenShareComplete(boolean clearCacheWhenShareComplete) {
    this.clearCacheWhenShareComplete = clearCacheWhenShareComplete;
    return this;
  }
}
