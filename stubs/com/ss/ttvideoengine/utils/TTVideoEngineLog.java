// Stand-in for TTVideoEngine (not served here): the engine's log, to Android's.
package com.ss.ttvideoengine.utils;

import android.util.Log;

public class TTVideoEngineLog {
  public static void d(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void d(Throwable throwable) {
    Log.d("TTVideoEngine", "", throwable);
  }

  public static void w(String tag, String msg) {
    Log.w(tag, msg);
  }

  public static void e(String tag, String msg) {
    Log.e(tag, msg);
  }
}
