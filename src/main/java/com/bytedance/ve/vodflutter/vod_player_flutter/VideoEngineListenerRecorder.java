/*
 * Stands in as an engine's listener while no player owns that engine: each callback becomes a
 * lambda that makes the same call with the same arguments, and the lambdas queue in arrival order.
 * execute() later runs the queue against the real listener and then empties it, so each event is
 * delivered once. record and execute lock the same object, so a callback from another thread
 * cannot join the queue halfway through a replay. Calls whose answer the engine needs at once get
 * a fixed answer here, false or -1, and the real listener's answers are dropped on replay.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.TTVideoEngineMasterPlaylist;
import com.ss.ttvideoengine.VideoEngineInfos;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.utils.Error;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The listener of a pre-created engine while it pre-renders: it records every callback in order, and
 * execute() replays them into the listener of the player that takes the engine over. It makes no choice
 * of its own.
 */
public class VideoEngineListenerRecorder implements VideoEngineListener {
    /**
     * One entry per callback, with its arguments captured at record time; replay keeps the arrival
     * order.
     */
    private final List<Consumer<VideoEngineListener>> mEvents = new ArrayList<>();

    /**
     * Each event runs with the objects captured when it was recorded, for example the same
     * TTVideoEngine instance, so the new listener sees the engine that made the call.
     */
    public synchronized void execute(VideoEngineListener listener) {
        for (Consumer<VideoEngineListener> event : mEvents) {
            event.accept(listener);
        }
        // The queue is cleared only after the loop, so a second execute with no new callbacks does
        // nothing, and if an event throws, clear is skipped and every event stays queued,
        // including those already delivered.
        mEvents.clear();
    }

    /**
     * Along with execute, the only code that touches mEvents, and both hold the same lock.
     */
    private synchronized void record(Consumer<VideoEngineListener> event) {
        mEvents.add(event);
    }

    @Override
    public void onPlaybackStateChanged(TTVideoEngine engine, int playbackState) {
        record(l -> l.onPlaybackStateChanged(engine, playbackState));
    }

    @Override
    public void onLoadStateChanged(TTVideoEngine engine, int loadState) {
        record(l -> l.onLoadStateChanged(engine, loadState));
    }

    @Override
    public void onVideoSizeChanged(TTVideoEngine engine, int width, int height) {
        record(l -> l.onVideoSizeChanged(engine, width, height));
    }

    @Override
    public void onBufferingUpdate(TTVideoEngine engine, int percent) {
        record(l -> l.onBufferingUpdate(engine, percent));
    }

    @Override
    public void onPrepared(TTVideoEngine engine) {
        record(l -> l.onPrepared(engine));
    }

    @Override
    public void onRenderStart(TTVideoEngine engine) {
        record(l -> l.onRenderStart(engine));
    }

    @Override
    public void onCompletion(TTVideoEngine engine) {
        record(l -> l.onCompletion(engine));
    }

    @Override
    public void onError(Error error) {
        record(l -> l.onError(error));
    }

    @Override
    public void onCurrentPlaybackTimeUpdate(TTVideoEngine engine, int time) {
        record(l -> l.onCurrentPlaybackTimeUpdate(engine, time));
    }

    @Override
    public void onVideoStreamBitrateChanged(Resolution resolution, int bitrate) {
        record(l -> l.onVideoStreamBitrateChanged(resolution, bitrate));
    }

    @Override
    public void onVideoEngineInfos(VideoEngineInfos videoEngineInfos) {
        record(l -> l.onVideoEngineInfos(videoEngineInfos));
    }

    @Override
    public boolean onFetchedVideoInfo(VideoModel videoModel) {
        record(l -> l.onFetchedVideoInfo(videoModel));
        // The engine gets false now; whatever the real listener returns on replay is ignored.
        return false;
    }

    @Override
    public void streamInfos(TTVideoEngineMasterPlaylist masterPlaylist) {
        record(l -> l.streamInfos(masterPlaylist));
    }

    @Override
    public int chooseVariantBandWidth() {
        // A method reference is enough because the call takes no arguments; the listener's
        // bandwidth on replay is discarded, since the engine already has -1.
        record(VideoEngineListener::chooseVariantBandWidth);
        return -1;
    }

    @Override
    public int chooseRenditionInfoId(int renditionInfoCount) {
        record(l -> l.chooseRenditionInfoId(renditionInfoCount));
        // The count is captured for replay, but the engine's answer is always -1 from here.
        return -1;
    }

    @Override
    public void onSubPathInfo(String info, Error error) {
        record(l -> l.onSubPathInfo(info, error));
    }

    @Override
    public void onSubSwitchCompleted(int result, int subId) {
        record(l -> l.onSubSwitchCompleted(result, subId));
    }

    @Override
    public void onSubLoadFinished(int finish) {
        record(l -> l.onSubLoadFinished(finish));
    }

    @Override
    public void onSubLoadFinished2(int status, String infoString) {
        record(l -> l.onSubLoadFinished2(status, infoString));
    }

    @Override
    public void onSubInfoCallback(int infoType, String infoString) {
        record(l -> l.onSubInfoCallback(infoType, infoString));
    }
}
