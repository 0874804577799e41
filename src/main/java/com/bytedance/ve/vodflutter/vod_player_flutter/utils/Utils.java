/*
 * Holds one Gson, created when the class loads and handed to every caller.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter.utils;

import com.google.gson.Gson;

public class Utils {
    private static final Gson GSON = new Gson();

    /** One Gson shared by the plugin. */
    public static Gson getGson() {
        return GSON;
    }
}
