// Stand-in for the Xiaohongshu share SDK (not served here): one image by its URL.
package com.xingin.xhssharesdk.model.sharedata;

public final class XhsImageResourceBean {
  public final String url;

  private XhsImageResourceBean(String url) {
    this.url = url;
  }

  public static XhsImageResourceBean fromUrl(String url) {
    return new XhsImageResourceBean(url);
  }
}
