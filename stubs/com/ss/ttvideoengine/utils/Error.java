// Stand-in for TTVideoEngine (not served here): an engine error.
package com.ss.ttvideoengine.utils;

public class Error {
  public final int code;
  public final String description;

  public Error(int code, String description) {
    this.code = code;
    this.description = description;
  }
}
