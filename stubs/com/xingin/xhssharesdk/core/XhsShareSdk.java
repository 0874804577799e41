// Stand-in for the Xiaohongshu share SDK (not served here): registration, and handing a note to the
// Xiaohongshu app with an Intent. A note that can't be sent is refused at once, during shareNote; the
// outcome of one that is sent is posted to the main looper, as the SDK reports it later.
package com.xingin.xhssharesdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

public final class XhsShareSdk {
  private static String sAppId;
  private static XhsShareCallback sShareCallback;

  public static void registerApp(Context context, String appId, XhsShareGlobalConfig config,
      XhsShareRegisterCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (TextUtils.isEmpty(appId)) {
        callback.onError(-1, "empty appId", null);
      } else {
        sAppId = appId;
        callback.onSuccess();
      }
    });
  }

  public static void setShareCallback(XhsShareCallback callback) {
    sShareCallback = callback;
  }

  public static void shareNote(Context context, XhsNote note) {
    String sessionId = Long.toString(System.nanoTime());
    boolean video = note.getVideoInfo() != null;
    String url = video ? note.getVideoInfo().videoResource.url
        : note.getImageInfo() == null || note.getImageInfo().imageResources.isEmpty() ? null
        : note.getImageInfo().imageResources.get(0).url;
    Intent intent = new Intent(Intent.ACTION_SEND)
        .setPackage(XhsShareSdkTools.XHS_PACKAGE)
        .setType(video ? "video/*" : "image/*")
        .putExtra("appId", sAppId)
        .putExtra(Intent.EXTRA_TITLE, note.getTitle())
        .putExtra(Intent.EXTRA_TEXT, note.getContent())
        .putExtra(Intent.EXTRA_STREAM, TextUtils.isEmpty(url) ? null : Uri.parse(url))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    String error = sAppId == null ? "not registered"
        : TextUtils.isEmpty(url) ? "empty resource"
        : intent.resolveActivity(context.getPackageManager()) == null ? "app can't take the note" : null;
    if (error != null) {
      if (sShareCallback != null) {
        sShareCallback.onError(sessionId, -1, error, null);
      }
      return;
    }
    context.startActivity(intent);
    new Handler(Looper.getMainLooper()).post(() -> {
      XhsShareCallback callback = sShareCallback;
      if (callback != null) {
        callback.onSuccess(sessionId);
      }
    });
  }
}
