// Stand-in for the Xiaohongshu share SDK (not served here): a note's images.
package com.xingin.xhssharesdk.model.sharedata;

import java.util.List;

public final class XhsImageInfo {
  public final List<XhsImageResourceBean> imageResources;

  public XhsImageInfo(List<XhsImageResourceBean> imageResources) {
    this.imageResources = imageResources;
  }
}
