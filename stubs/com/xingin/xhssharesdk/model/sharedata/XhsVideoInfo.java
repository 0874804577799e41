// Stand-in for the Xiaohongshu share SDK (not served here): a note's video.
package com.xingin.xhssharesdk.model.sharedata;

public final class XhsVideoInfo {
  public final XhsVideoResourceBean videoResource;

  public XhsVideoInfo(XhsVideoResourceBean videoResource) {
    this.videoResource = videoResource;
  }
}
