// Stand-in for TTVideoEngine (not served here): a stream's resolution. Dart names one by its index here.
package com.ss.ttvideoengine;

public enum Resolution {
  Standard, High, SuperHigh, ExtremelyHigh, FourK, HDR, Auto
}
