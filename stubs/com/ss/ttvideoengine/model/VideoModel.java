// Stand-in for TTVideoEngine (not served here): what is known of a video, from its JSON
// {"vid", "duration" (ms), "width", "height", "resolutions" (Resolution names)}; what it leaves out is a
// stand-in figure (60 s, 1280x720, Standard).
package com.ss.ttvideoengine.model;

import com.ss.ttvideoengine.Resolution;
import org.json.JSONArray;
import org.json.JSONObject;

public class VideoModel {
  public final String vid;
  public final int duration;
  public final int width;
  public final int height;
  public final Resolution[] resolutions;

  public VideoModel(JSONObject json) {
    vid = json.optString("vid", null);
    duration = json.optInt("duration", 60_000);
    width = json.optInt("width", 1280);
    height = json.optInt("height", 720);
    JSONArray names = json.optJSONArray("resolutions");
    resolutions = new Resolution[names == null ? 1 : names.length()];
    for (int i = 0; i < resolutions.length; i++) {
      resolutions[i] = names == null ? Resolution.Standard : Resolution.valueOf(names.optString(i));
    }
  }
}
