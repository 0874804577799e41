// Stand-in for the Xiaohongshu share SDK (not served here): whether the Xiaohongshu app is installed.
package com.xingin.xhssharesdk;

import android.content.Context;
import android.content.pm.PackageManager;

public final class XhsShareSdkTools {
  public static final String XHS_PACKAGE = "com.xingin.xhs";

  public static boolean isXhsInstalled(Context context) {
    try {
      context.getPackageManager().getPackageInfo(XHS_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
