/*
 * Gathers every callback a player needs from its engine into one interface, so one object can act
 * as the playback, info and video-info listener and also take the HLS stream choice and the
 * subtitle events. The HLS and subtitle callbacks are separate engine types, so the two nested
 * adapters wrap such a listener and forward each call unchanged, passing back its answers for the
 * HLS choices. Each adapter keeps the listener it was built with for its whole life.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import com.ss.ttvideoengine.SubInfoSimpleCallBack;
import com.ss.ttvideoengine.TTVideoEngineMasterPlaylist;
import com.ss.ttvideoengine.TTVideoEnginePlayHLSChooseStreamCallback;
import com.ss.ttvideoengine.VideoEngineCallback;
import com.ss.ttvideoengine.VideoEngineInfoListener;
import com.ss.ttvideoengine.VideoInfoListener;
import com.ss.ttvideoengine.utils.Error;

/**
 * Everything a player hears from its engine: playback, infos, the fetched video model, the HLS stream
 * choice and subtitles. The adapters hand the engine's HLS and subtitle callbacks on to it.
 */
public interface VideoEngineListener extends VideoEngineCallback, VideoEngineInfoListener, VideoInfoListener {

    void streamInfos(TTVideoEngineMasterPlaylist masterPlaylist);

    /**
     * Whatever the listener returns here goes back to the engine unchanged through the HLS
     * adapter.
     */
    int chooseVariantBandWidth();

    /**
     * renditionInfoCount is handed on as received, and the listener's answer is returned as it
     * stands.
     */
    int chooseRenditionInfoId(int renditionInfoCount);

    void onSubPathInfo(String info, Error error);

    void onSubSwitchCompleted(int result, int subId);

    void onSubLoadFinished(int finish);

    void onSubLoadFinished2(int status, String infoString);

    void onSubInfoCallback(int infoType, String infoString);

    class TTVideoEnginePlayHLSChooseStreamCallbackAdapter implements TTVideoEnginePlayHLSChooseStreamCallback {
        /**
         * The constructor does not check it for null, so a null listener fails only at the first
         * forwarded callback, not at construction.
         */
        private final VideoEngineListener mListener;

        public TTVideoEnginePlayHLSChooseStreamCallbackAdapter(VideoEngineListener listener) {
            mListener = listener;
        }

        @Override
        public void streamInfos(TTVideoEngineMasterPlaylist masterPlaylist) {
            mListener.streamInfos(masterPlaylist);
        }

        @Override
        public int chooseVariantBandWidth() {
            // The listener's answer is the engine's answer, so with a VideoEngineListenerRecorder
            // behind this adapter the engine always gets -1.
            return mListener.chooseVariantBandWidth();
        }

        @Override
        public int chooseRenditionInfoId(int renditionInfoCount) {
            return mListener.chooseRenditionInfoId(renditionInfoCount);
        }
    }

    /**
     * Extends rather than implements because SubInfoSimpleCallBack is a class; each override
     * replaces the inherited method with a plain forward.
     */
    class SubInfoSimpleCallBackAdapter extends SubInfoSimpleCallBack {
        private final VideoEngineListener mListener;

        public SubInfoSimpleCallBackAdapter(VideoEngineListener listener) {
            mListener = listener;
        }

        @Override
        public void onSubPathInfo(String info, Error error) {
            mListener.onSubPathInfo(info, error);
        }

        @Override
        public void onSubSwitchCompleted(int result, int subId) {
            mListener.onSubSwitchCompleted(result, subId);
        }

        @Override
        public void onSubLoadFinished(int finish) {
            mListener.onSubLoadFinished(finish);
        }

        @Override
        public void onSubLoadFinished2(int status, String infoString) {
            mListener.onSubLoadFinished2(status, infoString);
        }

        @Override
        public void onSubInfoCallback(int infoType, String infoString) {
            mListener.onSubInfoCallback(infoType, infoString);
        }
    }
}
