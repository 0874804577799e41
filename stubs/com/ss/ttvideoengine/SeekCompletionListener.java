// Stand-in for TTVideoEngine (not served here): the outcome of a seek.
package com.ss.ttvideoengine;

public interface SeekCompletionListener {
  void onCompletion(boolean success);
}
