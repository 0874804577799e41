// Stand-in for the Xiaohongshu share SDK (not served here): the outcome of registerApp.
package com.xingin.xhssharesdk.callback;

public interface XhsShareRegisterCallback {
  void onSuccess();

  void onError(int errorCode, String errorMessage, Exception exception);
}
