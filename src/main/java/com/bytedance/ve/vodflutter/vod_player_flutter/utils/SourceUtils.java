/*
 * Each map2 method reads string keys from the map and returns null instead of a source when the
 * key it needs is missing or empty, so callers must check for null before using the result. The
 * resolution helpers translate by enum ordinal, so Dart must list the resolution types in the same
 * order as the enum.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.source.DirectUrlSource;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;
import com.ss.ttvideoengine.source.VideoModelSource;
import com.ss.ttvideoengine.strategy.source.StrategySource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Builds engine sources from the maps that Dart sends, and maps resolutions to Dart's ints (the index of
 * the resolution type) and back.
 */
public class SourceUtils {

    /** {"url", "cacheKey"?, "vid"?}; null without a url. */
    @Nullable
    public static DirectUrlSource map2DirectUrlSource(Map<String, Object> configs) {
        // A value that is not a String throws ClassCastException here; an empty string counts as
        // missing.
        String url = (String) configs.get("url");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // vid and cacheKey are passed as they are, so either may be null when the map lacks it.
        return new DirectUrlSource((String) configs.get("vid"), url, (String) configs.get("cacheKey"));
    }

    /** {"vid", "playAuthToken"}; null without a vid. */
    @Nullable
    public static StrategySource map2StrategySource(Map<String, Object> configs) {
        String vid = (String) configs.get("vid");
        if (TextUtils.isEmpty(vid)) {
            return null;
        }
        // playAuthToken is not checked here and may be null or empty.
        return new VidPlayAuthTokenSource(vid, (String) configs.get("playAuthToken"));
    }

    /** {"videoModel": the model's JSON text}; null without it or when it is not JSON. */
    @Nullable
    public static VideoModelSource map2VideoModelSource(Map<String, Object> configs) {
        String json = (String) configs.get("videoModel");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // The text must be a JSON object, for example {"duration":2000}; text that is not an
            // object throws JSONException.
            return new VideoModelSource(new VideoModel(new JSONObject(json)));
        } catch (JSONException e) {
            // Malformed JSON returns null just as a missing key does, so the caller cannot tell
            // the two cases apart.
            return null;
        }
    }

    @Nullable
    public static String getDrmLicenseAuthToken(Map<String, Object> configs) {
        return (String) configs.get("drmLicenseAuthToken");
    }

    /** Null for an int that names no resolution. */
    @Nullable
    public static Resolution int2Resolution(int value) {
        Resolution[] values = Resolution.values();
        // For example, 1 gives values()[1], while -1 or values().length gives null.
        return value >= 0 && value < values.length ? values[value] : null;
    }

    /** -1 for no resolution. */
    public static int resolution2Int(@Nullable Resolution resolution) {
        // The inverse of int2Resolution: int2Resolution(resolution2Int(r)) returns r, and -1 maps
        // back to null.
        return resolution == null ? -1 : resolution.ordinal();
    }
}
