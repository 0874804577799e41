// Stand-in for the Xiaohongshu share SDK (not served here): one video by its URL.
package com.xingin.xhssharesdk.model.sharedata;

public final class XhsVideoResourceBean {
  public final String url;

  private XhsVideoResourceBean(String url) {
    this.url = url;
  }

  public static XhsVideoResourceBean fromUrl(String url) {
    return new XhsVideoResourceBean(url);
  }
}
