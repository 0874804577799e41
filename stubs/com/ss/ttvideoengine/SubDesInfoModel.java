// Stand-in for TTVideoEngine (not served here): the subtitles of a video, from the JSON
// {"list": [{"id", "language", "url"}]}, where url is a local SRT or WebVTT file.
package com.ss.ttvideoengine;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubDesInfoModel {
  final JSONObject json;

  public SubDesInfoModel(JSONObject json) {
    this.json = json;
  }

  JSONArray list() {
    JSONArray list = json.optJSONArray("list");
    return list == null ? new JSONArray() : list;
  }
}
