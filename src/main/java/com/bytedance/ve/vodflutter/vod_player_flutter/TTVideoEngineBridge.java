/*
 * Connects a Flutter app to TTVideoEngine players over method and event channels. A global channel
 * on the base name handles calls that need no player: creating a player, drawing a pre-rendered
 * first frame, overlay permission, and closing picture-in-picture. Each createPlayer call builds
 * one bridge whose channel names carry the Dart-side hashCode. Calls on that channel reach the
 * public (Object, Result) method of the same name by reflection, and engine callbacks return
 * through Listener as event maps or method invocations. EngineParams keeps weak tables that let a
 * later bridge take over a pre-created engine, replay its recorded events on play, and look
 * engines up by hashCode.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.ve.vodflutter.vod_player_flutter.utils.SourceUtils;
import com.bytedance.ve.vodflutter.vod_player_flutter.utils.Utils;
import com.bytedance.ve.vodflutter.vod_player_flutter.view.FlutterVideoView;
import com.bytedance.ve.vodflutter.vod_player_flutter.view.FlutterVideoViewFactory;
import com.ss.ttm.player.PlaybackParams;
import com.ss.ttvideoengine.Resolution;
import com.ss.ttvideoengine.SeekCompletionListener;
import com.ss.ttvideoengine.SubDesInfoModel;
import com.ss.ttvideoengine.TTVideoEngine;
import com.ss.ttvideoengine.TTVideoEngineMasterPlaylist;
import com.ss.ttvideoengine.VideoEngineInfos;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.source.DirectUrlSource;
import com.ss.ttvideoengine.source.VideoModelSource;
import com.ss.ttvideoengine.strategy.StrategyManager;
import com.ss.ttvideoengine.strategy.source.StrategySource;
import com.ss.ttvideoengine.utils.Error;
import com.ss.ttvideoengine.utils.TTVideoEngineLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class TTVideoEngineBridge implements MethodChannel.MethodCallHandler {
    /**
     * Base names only: each bridge appends "_" and its Dart-side hashCode, so hashCode 42 gives
     * the method channel "com.vevideoengine.ttvideoengine.methodchannel_42", while the unsuffixed
     * method channel carries only the global calls set up in registerChannel.
     */
    private static final String METHOD_CHANNEL = "com.vevideoengine.ttvideoengine.methodchannel";
    private static final String EVENT_CHANNEL = "com.vevideoengine.ttvideoengine.eventChannel";
    private static final String TAG = "Flutter_TTVideoEngineBridge";
    /**
     * The identifier the Dart side passes as "hashCode" to createPlayer, not the Java hashCode of
     * this object or its engine; it names both channels and keys ENGINE_LOOKUP_MAP.
     */
    public final int mFlutterRefHashCode;
    private final boolean mUseDrm;
    /**
     * True only when the constructor took over an engine from TTVideoEngine.getPreRenderEngine;
     * then the three source setters do nothing and play may replay recorded events.
     */
    private final boolean mPreRenderVideoEngine;
    /**
     * Built from this bridge's own Java hashCode, so log lines from several players at once can be
     * told apart.
     */
    private final String mLogcatTag;
    private final SampleMethodChannel mMethodChannel;
    private final SampleEventChannel mSampleEventChannel;
    /**
     * Either a VideoEngineListenerRecorder, for a pre-created engine, or a Listener bound to this
     * bridge; the constructor installs it for every engine callback it registers.
     */
    private final VideoEngineListener mListener;
    @Nullable
    private View.OnLayoutChangeListener mContainerLayoutListener;
    /**
     * Holds the engine's display mode value, not the Dart-side enum; setScalingMode maps Dart 1, 2
     * and 3 to 0, 2 and 1, and setPlayerContainerView applies it when a view arrives.
     */
    private int mDisplayMode = 0;
    /**
     * Every constructor branch assigns a non-null engine, so the null checks that open most
     * handlers act only as guards and never take their early return in this code.
     */
    private final TTVideoEngine mVideoEngine;
    /**
     * Replaced by every setPlayerContainerView call, becoming null when the view id is unknown;
     * snapshot, setScalingMode and the picture-in-picture setup all read it.
     */
    private FlutterVideoView mFlutterVideoView;
    /**
     * Written only by setCurrentPlaybackTime and starting at 0, so a render-seek info event that
     * arrives before any seek reports serial number 0.
     */
    private int mSeekSerialNo;
    /**
     * The last percentage from onBufferingUpdate; getPlayableDuration scales the duration by it,
     * so it stays 0 until the engine reports buffering.
     */
    private int mCachePercent;
    /**
     * Filled lazily from the PictureInPictureManager singleton; the Listener checks it before
     * updating the floating window, and closeAsync sets it back to null when it stops
     * picture-in-picture.
     */
    private PictureInPictureManager mPictureInPictureManager;
    /**
     * Chooses which path the volume getters and setters take; the stored left and right values
     * below survive toggling it off and on.
     */
    private boolean mIsTrackVolumeEnabled = false;
    /**
     * Stay at 1.0 until a call in track mode sets them; setNormalizedVolume stores a clamped
     * value, while setVolume stores the Dart values as given.
     */
    private float mCurrentVolumeLeft = 1.0f;
    private float mCurrentVolumeRight = 1.0f;

    /**
     * Shared by all bridges; handleSnapshot runs PNG encoding and the file write here so they
     * happen off the calling thread.
     */
    private static ExecutorService sExecutorService = Executors.newCachedThreadPool();
    /**
     * The application context saved by registerChannel; picture-in-picture setup and the
     * super-resolution cache directory both need it, so registerChannel must run before those
     * calls.
     */
    private static Context sContext;
    /**
     * The single global channel; each registerChannel replaces it and onDetachedFromEngineStatic
     * removes its handler.
     */
    private static SampleMethodChannel sGlobalChannel;

    // 画中画事件监听器
    private final PictureInPictureManager.Listener mPipEventListener = new PictureInPictureManager.Listener() {
        @Override
        public void onStartPictureInPicture() {
            // 发送画中画启动开始事件
            sendPipEvent("onStartPictureInPicture");
        }

        @Override
        public void onStopPictureInPicture() {
            // 发送画中画关闭事件
            sendPipEvent("onStopPictureInPicture");
        }

        @Override
        public void onClickPictureInPictureRestoreBtn(Context context) {
            // 发送点击恢复按钮事件
            sendPipEvent("onClickPictureInPictureRestoreBtn");
        }

        @Override
        public void onError(int errCode, Map<String, Object> extraData) {
            // 发送画中画错误事件
            Map<String, Object> args = new HashMap<>();
            args.put("event", "onPictureInPictureError");
            args.put("errCode", errCode);
            // The extras are copied into a new HashMap for the event; null or empty extras leave
            // the "extraData" key out, so Dart receives only "event" and "errCode".
            if (extraData != null && !extraData.isEmpty()) {
                Map<String, Object> extraDataMap = new HashMap<>(extraData);
                args.put("extraData", extraDataMap);
            }
            mSampleEventChannel.sendEventToStream(args);
        }
    };

    /**
     * Only removes the handler; the channel object stays in sGlobalChannel until the next
     * registerChannel replaces it.
     */
    public static void onDetachedFromEngineStatic() {
        if (sGlobalChannel != null) {
            sGlobalChannel.setMethodCallHandler(null);
        }
    }

    /**
     * Acts on the process-wide manager rather than any one player, and replies null whether or not
     * a window was showing.
     */
    private static void closePictureInPictureWindow(MethodChannel.Result result) {
        PictureInPictureManager manager = PictureInPictureManager.getInstance();
        if (manager != null) {
            manager.stopPictureInPicture();
        }
        result.success(null);
    }

    /**
     * Sets fixed integer options on a new engine; several keys are written again elsewhere: 7 by
     * setHardwareDecode, 199 by openTextureRender (which refuses to change it in DRM mode), 258 by
     * setSmoothSwitchEnable, and 670 reset to 0 by setVidSource for DRM engines.
     */
    private static TTVideoEngine create(Context context, StrategySource source, boolean useDrm) {
        TTVideoEngine videoEngine = new TTVideoEngine(context, 0);
        videoEngine.setIntOption(331, 1);
        videoEngine.setIntOption(258, 1);
        if (useDrm) {
            videoEngine.setIntOption(39, 1);
            videoEngine.setIntOption(34, 3);
            // 开启硬解
            videoEngine.setIntOption(7, 1);
            videoEngine.setIntOption(216, 1);
            videoEngine.setIntOption(670, 0);
            videoEngine.setIntOption(488, 1);
            videoEngine.setIntOption(160, 0);
        } else {
            // 普通 videoEngine，使用 texture 渲染
            videoEngine.setIntOption(199, 1);
        }
        return videoEngine;
    }

    /**
     * Call once per plugin attach, before any createPlayer; it stores the application context and
     * routes the four global method names, answering notImplemented for any other.
     */
    public static void registerChannel(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, Context context) {
        sContext = context.getApplicationContext();
        sGlobalChannel = new SampleMethodChannel(new MethodChannel(flutterPluginBinding.getBinaryMessenger(), METHOD_CHANNEL));
        sGlobalChannel.setMethodCallHandler((call, result) -> {
            Object arguments = call.arguments();
            TTVideoEngineLog.d(TAG, "onGlobal MethodCall " + call.method + ", arguments:" + arguments);
            switch (call.method) {
                case "requestOverlayPermission":
                    // Passes the context exactly as given to registerChannel, not the application
                    // context kept in sContext.
                    requestOverlayPermission(context, result);
                    break;
                case "closePictureInPictureWindow":
                    closePictureInPictureWindow(result);
                    break;
                case "preRenderFirstFrame":
                    preRenderFirstFrame(flutterPluginBinding, context, arguments, result);
                    break;
                case "createPlayer":
                    createPlayer(flutterPluginBinding, context, arguments, result);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }

    /**
     * Replies with the vid when a pre-render engine for it exists and the platform view id is
     * known, and with null otherwise; a missing "viewId" or "displayMode" throws while unboxing.
     */
    private static void preRenderFirstFrame(FlutterPlugin.FlutterPluginBinding binding, Context context, Object arguments, MethodChannel.Result result) {
        HashMap<String, Object> args = (HashMap<String, Object>) arguments;
        int viewId = (int) args.get("viewId");
        String vid = (String) args.get("vid");
        int displayMode = (int) args.get("displayMode");
        int displayModeValue = 0;
        // Same Dart-to-engine mapping as setScalingMode: 2 stays 2, 3 becomes 1, and 1 or any
        // other value becomes 0; for example displayMode 3 gives engine mode 1.
        switch (displayMode) {
            case 2:
                // ASPECT_FILL
                displayModeValue = 2;
                break;
            case 3:
                // ASPECT_FIT
                displayModeValue = 1;
                break;
            case 1:
                // SCALE_TO_FILL
            default:
                displayModeValue = 0;
                break;
        }
        // The engine is looked up before the view, so when none exists for the vid the view is
        // never touched and the reply is null.
        TTVideoEngine videoEngine = TTVideoEngine.getPreRenderEngine(vid);
        TTVideoEngineLog.d("EngineStrategy", "preRenderFirstFrame: " + displayModeValue);
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        FlutterVideoView flutterVideoView = FlutterVideoViewFactory.getFlutterVideoView(viewId);
        if (flutterVideoView != null) {
            flutterVideoView.setPlayer(videoEngine);
            videoEngine.setDisplayMode(flutterVideoView.getVideoView(), displayModeValue);
            // Draws the already rendered first frame into the view at once, without starting
            // playback.
            videoEngine.forceDraw();
            result.success(vid);
        } else {
            result.success(null);
        }
    }

    /**
     * Nothing here keeps the new bridge in a field or table; the reply is the hex string of its
     * engine's hashCode, the same form the constructor logs.
     */
    private static void createPlayer(FlutterPlugin.FlutterPluginBinding binding, Context context, Object arguments, MethodChannel.Result result) {
        HashMap<String, Object> args = (HashMap<String, Object>) arguments;
        int flutterRefHashCode = (int) args.get("hashCode");
        String vid = (String) args.get("vid");
        boolean preCreate = (boolean) args.get("preCreated");
        boolean useDrm = (boolean) args.get("useDrm");
        // All four keys must be present, since casting a null to int or boolean throws while
        // unboxing.
        TTVideoEngineBridge bridge = new TTVideoEngineBridge(binding, context, flutterRefHashCode, vid, preCreate, useDrm);
        result.success(Integer.toHexString(bridge.mVideoEngine.hashCode()));
    }

    private static void requestOverlayPermission(Context context, MethodChannel.Result result) {
        PictureInPictureManager.getInstance().requestOverlayPermission(context);
        result.success(null);
    }

    /**
     * Scans a copy of the strategy manager's list and returns the first source whose vid matches
     * by TextUtils.equals, which also matches two nulls; it returns null when the list is null or
     * nothing matches.
     */
    @Nullable
    private static StrategySource findSource(String vid) {
        List<StrategySource> source = StrategyManager.instance().getSource();
        if (source != null) {
            ArrayList<StrategySource> copy = new ArrayList<>(source);
            for (StrategySource strategySource : copy) {
                if (TextUtils.equals(vid, strategySource.vid())) {
                    return strategySource;
                }
            }
        }
        return null;
    }

    /**
     * Channels come first, then one of three engine paths: create and record events (preCreate),
     * take over a pre-render engine for the vid, or create a fresh one. After the branch the
     * engine is registered under the Dart hashCode and every callback is pointed at mListener.
     */
    public TTVideoEngineBridge(FlutterPlugin.FlutterPluginBinding binding, Context context, int hashCode, String vid, boolean preCreate, boolean useDrm) {
        mFlutterRefHashCode = hashCode;
        mUseDrm = useDrm;
        mMethodChannel = new SampleMethodChannel(new MethodChannel(binding.getBinaryMessenger(), METHOD_CHANNEL + "_" + hashCode));
        mMethodChannel.setMethodCallHandler(this);
        mLogcatTag = TAG + "@" + Integer.toHexString(hashCode());
        mSampleEventChannel = new SampleEventChannel(binding, EVENT_CHANNEL + "_" + hashCode);
        // A pre-created engine sends nothing to Dart; its events are recorded, and EngineParams
        // keeps a weak reference back here so a later bridge that takes the engine over can shut
        // this bridge's channels and findEngine can locate it by hashCode.
        if (preCreate) {
            mVideoEngine = create(context, findSource(vid), mUseDrm);
            mPreRenderVideoEngine = false;
            VideoEngineListenerRecorder recorder = new VideoEngineListenerRecorder();
            EngineParams.get(mVideoEngine).recorder = recorder;
            mListener = recorder;
            EngineParams.get(mVideoEngine).preCreatedTTVideoEngineBridge = new WeakReference<>(this);
            TTVideoEngineLog.d(mLogcatTag, "constructor hashCode:" + hashCode +
                " preCreate engine:" + Integer.toHexString(mVideoEngine.hashCode()) + " vid:" + vid);
        } else {
            // Taking over: EngineParams.get creates an entry if none exists, and clear()
            // unregisters any pre-created bridge's channels while leaving its recorder in place
            // for syncPreRenderState to replay on play.
            TTVideoEngine preRenderEngine = TTVideoEngine.getPreRenderEngine(vid);
            if (preRenderEngine != null) {
                mVideoEngine = preRenderEngine;
                EngineParams.get(mVideoEngine).clear();
                mPreRenderVideoEngine = true;
                mListener = new Listener(this);
                TTVideoEngineLog.d(mLogcatTag, "preRenderLog hashCode:" + hashCode +
                    " reuse engine:" + Integer.toHexString(preRenderEngine.hashCode()) + " vid:" + vid);
            } else {
                // No engine exists for this vid yet, so a new one is created with a Listener and
                // no recording.
                mPreRenderVideoEngine = false;
                mVideoEngine = create(context, findSource(vid), mUseDrm);
                TTVideoEngineLog.d(mLogcatTag, "constructor hashCode:" + hashCode +
                    " create engine:" + Integer.toHexString(mVideoEngine.hashCode()) + " vid:" + vid);
                mListener = new Listener(this);
            }
        }

        // Done on every path; a later bridge with the same hashCode overwrites this entry.
        EngineParams.registerEngine(mFlutterRefHashCode, mVideoEngine);

        // Applied to every engine after the branch, including one taken over from an earlier
        // bridge.
        mVideoEngine.setIntOption(602, 200);
        // Replaces the callback a taken-over engine had, so live events now reach this bridge's
        // Listener and earlier ones arrive only through the recorder replay.
        mVideoEngine.setVideoEngineCallback(mListener);
        mVideoEngine.setVideoEngineInfoListener(mListener);

        // The adapters wrap the same listener so HLS stream choice and subtitle callbacks also
        // reach it.
        mVideoEngine.setPlayerHLSChooseStreamCallback(new VideoEngineListener.TTVideoEnginePlayHLSChooseStreamCallbackAdapter(mListener));
        // 两个监听设置
        mVideoEngine.setVideoInfoListener(mListener);
        mVideoEngine.setSubInfoCallBack(new VideoEngineListener.SubInfoSimpleCallBackAdapter(mListener));
    }

    /**
     * The argument is the platform view id; the field is overwritten even when the id is unknown,
     * and then neither display mode nor picture-in-picture is set up.
     */
    public void setPlayerContainerView(Object arguments, MethodChannel.Result result) {
        int viewId = (int)arguments;
        FlutterVideoView flutterVideoView = FlutterVideoViewFactory.getFlutterVideoView(viewId);
        mFlutterVideoView = flutterVideoView;
        if (mVideoEngine != null && flutterVideoView != null) {
            flutterVideoView.setPlayer(mVideoEngine);
            // Applies the mode chosen by any earlier setScalingMode, so scaling may be set before
            // or after the view.
            mVideoEngine.setDisplayMode(mFlutterVideoView.getVideoView(), mDisplayMode);
            
            // 初始化画中画管理器
            mPictureInPictureManager = PictureInPictureManager.getInstance();
            String viewType = mFlutterVideoView.isSurfaceView() ? "SurfaceView" : "TextureView";
            mPictureInPictureManager.setupPlayer(mVideoEngine, sContext, viewType, mFlutterVideoView);
        }
        result.success(null);
    }

    /**
     * Argument false keeps picture-in-picture running; any other argument, including null, stops
     * it. The engine is released and unregistered, the reply is sent, and only then are the
     * handler removed and the event channel destroyed.
     */
    public void closeAsync(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        // 停止画中画并释放管理器
        boolean stopPictureInPicture = true;
        if (arguments instanceof Boolean) stopPictureInPicture = (boolean)arguments;
        if (stopPictureInPicture && mPictureInPictureManager != null) {
            mPictureInPictureManager.stopPictureInPicture();
            // With the field null, a later startPictureInPicture or
            // enableAutoBackgroundPictureInPicture fetches and sets up the manager again.
            mPictureInPictureManager = null;
        }
        videoEngine.releaseAsync();
        EngineParams.unregisterEngine(mFlutterRefHashCode);
        result.success(null);
        unregisterChannel();
    }

    /**
     * Also called by EngineParams.clear on a pre-created bridge once another bridge takes over its
     * engine.
     */
    private void unregisterChannel() {
        if (mMethodChannel != null) {
            mMethodChannel.setMethodCallHandler(null);
        }

        if (mSampleEventChannel != null) {
            mSampleEventChannel.destroy();
        }
    }

    public void openTextureRender(Object arguments, MethodChannel.Result result) {
        // drm 模式下不设置 texture 渲染
        if (mVideoEngine == null || mUseDrm) {
            result.success(null);
            return;
        }
        // A non-DRM engine already has key 199 set to 1 by create, so only false changes anything.
        int openRenderImpl = (boolean)arguments ? 1 : 0;
        mVideoEngine.setIntOption(199, openRenderImpl);
        result.success(null);
    }

    /**
     * Converts the Dart int to a Resolution through SourceUtils; configResolutionAfterStart
     * forwards here, so both names behave the same.
     */
    public void configResolution(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        Resolution resolution = SourceUtils.int2Resolution((int)arguments);
        videoEngine.configResolution(resolution);
        result.success(null);
    }

    public void configResolutionAfterStart(Object arguments, MethodChannel.Result result) {
        configResolution(arguments, result);
    }

    /**
     * Fetches and sets up the manager only when this bridge has none; setup needs a container
     * view, but the auto-background flag is set on the manager even without one.
     */
    public void enableAutoBackgroundPictureInPicture(Object arguments, MethodChannel.Result result) {
        boolean autoBackground = (boolean) arguments;
        TTVideoEngineLog.d(mLogcatTag, "enableAutoBackgroundPictureInPicture: " + autoBackground);
        if (mPictureInPictureManager == null) {
            mPictureInPictureManager = PictureInPictureManager.getInstance();
            if (mVideoEngine != null && mFlutterVideoView != null) {
                String viewType = mFlutterVideoView.isSurfaceView() ? "SurfaceView" : "TextureView";
                mPictureInPictureManager.setupPlayer(mVideoEngine, sContext, viewType, mFlutterVideoView);
            }
        }
        if (mPictureInPictureManager != null) {
            mPictureInPictureManager.setAutoBackgroundMode(autoBackground);
        }
        result.success(null);
    }

    /**
     * The argument is not read; key 21 is also the one enableStartupAutoSelectBitrate toggles, so
     * whichever call runs last decides its value.
     */
    public void enablePlayCachedSource(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        videoEngine.setIntOption(1405, 1);
        videoEngine.setIntOption(21, 1);
        videoEngine.setIntOption(299, 1);
        result.success(null);
    }

    public void enableStartupAutoSelectBitrate(Object arguments, MethodChannel.Result result) {
        if (mVideoEngine == null) {
            result.success(null);
            return;
        }
        int enabled = (boolean)arguments ? 1 : 0;
        mVideoEngine.setIntOption(21, enabled);
        result.success(null);
    }

    public void forceDraw(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        videoEngine.forceDraw();
        result.success(null);
    }

    /**
     * A negative engine time is clamped to 0 and sent as a double, so -1 becomes 0.0; with no
     * engine the reply is also 0.0.
     */
    public void getCurrentPlaybackTime(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(0.0);
            return;
        }
        int currentPlaybackTime = videoEngine.getCurrentPlaybackTime();
        double value = Math.max(currentPlaybackTime, 0);
        result.success(value);
    }

    public void getCurrentResolution(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        Resolution currentResolution = videoEngine.getCurrentResolution();
        result.success(SourceUtils.resolution2Int(currentResolution));
    }

    /**
     * The engine's float is widened to double, so values keep float precision: 0.1f arrives as
     * 0.10000000149011612.
     */
    public void getDoubleOption(Object arguments, MethodChannel.Result result) {
        if (mVideoEngine == null) {
            result.success(0.0);
            return;
        }
        int key = (int) arguments;
        result.success((double)mVideoEngine.getFloatOption(key));
    }

    /**
     * Sent as a double so Dart reads it in the same type as getCurrentPlaybackTime.
     */
    public void getDuration(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(0.0);
            return;
        }
        int duration = videoEngine.getDuration();
        result.success((double)duration);
    }

    /**
     * True only when key 43 reads exactly 2; any other value gives false. This reads key 43, while
     * setHardwareDecode writes key 7.
     */
    public void getHardwareDecode(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        int enableHwDecode = videoEngine.getIntOption(43);
        result.success(enableHwDecode == 2);
    }

    /**
     * The key must be an int; with no engine the reply is 0, matching getLongOption's 0L and
     * getDoubleOption's 0.0, while getStringOption replies null.
     */
    public void getIntOption(Object arguments, MethodChannel.Result result) {
        if (mVideoEngine == null) {
            result.success(0);
            return;
        }
        int key = (int) arguments;
        result.success(mVideoEngine.getIntOption(key));
    }

    public void getIsLooping(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        result.success(mVideoEngine.isLooping());
    }

    public void getIsSupportSuperResolution(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        result.success(videoEngine.isSupportSR());
    }

    public void getIsUseSuperResolutionPlayback(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        result.success(videoEngine.isplaybackUsedSR());
    }

    public void getLongOption(Object arguments, MethodChannel.Result result) {
        if (mVideoEngine == null) {
            result.success(0L);
            return;
        }
        int key = (int) arguments;
        result.success(mVideoEngine.getLongOption(key));
    }

    /**
     * Returns one value: in track mode the stored left channel, otherwise current over maximum
     * engine volume, clamped to 0..1.
     */
    public void getNormalizedVolume(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        // 根据模式获取相应的音量（返回单一值）
        if (mIsTrackVolumeEnabled) {
            // 轨道音量模式，返回当前设置的轨道音量
            result.success(mCurrentVolumeLeft);
            return;
        }
        
        // 系统音量模式
        float currentVolume = videoEngine.getVolume();
        float maxVolume = videoEngine.getMaxVolume();
        
        // 计算归一化音量 (0.0-1.0)，最大音量无效时直接使用当前音量
        double normalizedVolume = maxVolume > 0 ? currentVolume / maxVolume : currentVolume;
        // 确保在 0.0-1.0 范围内
        normalizedVolume = Math.max(0.0, Math.min(1.0, normalizedVolume));
        
        result.success(normalizedVolume);
    }

    public void getOption(Object arguments, MethodChannel.Result result) {
        result.success(null);
    }

    /**
     * Estimates the buffered length from the last buffering percentage; the cast makes the
     * arithmetic double, so 37 percent of 1001 gives 370.37, and before any buffering update the
     * result is 0.0.
     */
    public void getPlayableDuration(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(0.0);
            return;
        }
        int duration = videoEngine.getDuration();
        result.success((double)mCachePercent * duration / 100);
    }

    public void getPlaybackState(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(0);
            return;
        }
        result.success(videoEngine.getPlaybackState());
    }

    public void getStringOption(Object arguments, MethodChannel.Result result) {
        if (mVideoEngine == null) {
            result.success(null);
            return;
        }
        int key = (int) arguments;
        result.success(mVideoEngine.getStringOption(key));
    }

    /**
     * Converts each Resolution through SourceUtils into an int array, keeping the engine's order.
     */
    public void getSupportedResolutionTypes(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        Resolution[] supportedResolutionTypes = videoEngine.supportedResolutionTypes();
        int[] resolutions = new int[supportedResolutionTypes.length];
        for (int i = 0; i < supportedResolutionTypes.length; ++i) {
            resolutions[i] = SourceUtils.resolution2Int(supportedResolutionTypes[i]);
        }
        result.success(resolutions);
    }

    public void getVideoHeight(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        result.success(mVideoEngine.getVideoHeight());
    }

    public void getVideoWidth(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        result.success(mVideoEngine.getVideoWidth());
    }

    /**
     * Replies with a map of "left" and "right" doubles. Track mode sends the stored per-channel
     * values; system mode sends the same ratio on both, e.g. 0.4 for current 6 and maximum 15, and
     * unlike getNormalizedVolume does not clamp it.
     */
    public void getVolume(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        Map<String, Double> volumeMap = new HashMap<>();
        if (mIsTrackVolumeEnabled) {
            // 分轨音量模式
            volumeMap.put("left", (double) mCurrentVolumeLeft);
            volumeMap.put("right", (double) mCurrentVolumeRight);
        } else {
            // 系统音量模式, normalized by the maximum that setVolume scales by
            float maxVolume = videoEngine.getMaxVolume();
            double systemVolume = maxVolume > 0 ? videoEngine.getVolume() / maxVolume : videoEngine.getVolume();
            volumeMap.put("left", systemVolume);
            volumeMap.put("right", systemVolume);
        }

        result.success(volumeMap);
    }

    /**
     * Answers false whenever this bridge has no manager yet, even if the shared manager shows
     * another player's window.
     */
    public void isPictureInPictureStarted(Object arguments, MethodChannel.Result result) {
        if (mPictureInPictureManager != null) {
            result.success(mPictureInPictureManager.isPictureInPictureActive());
        } else {
            result.success(Boolean.FALSE);
        }
    }

    /**
     * Asks the singleton directly, so it works before any view or engine setup.
     */
    public void isPictureInPictureSupported(Object arguments, MethodChannel.Result result) {
        boolean supported = PictureInPictureManager.getInstance().isPictureInPictureSupported();
        result.success(supported);
    }

    public void isPreRender(Object arguments, MethodChannel.Result result) {
        result.success(mPreRenderVideoEngine);
    }

    /**
     * Handlers must be declared on the runtime class with exactly (Object, MethodChannel.Result);
     * renaming one changes the Dart method name it answers. A missing name gives
     * NoSuchMethodException, and an exception inside a handler, such as a bad cast, arrives
     * wrapped in InvocationTargetException; both end in notImplemented.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Object arguments = call.arguments();
        TTVideoEngineLog.d(mLogcatTag, "onMethodCall " + call.method);
        Class<? extends TTVideoEngineBridge> cls = getClass();
        // 按方法名反射分发到同名的 (Object, Result) 方法
        try {
            Method handler = cls.getDeclaredMethod(call.method, Object.class, MethodChannel.Result.class);
            handler.invoke(this, arguments, result);
        } catch (Exception e) {
            TTVideoEngineLog.d(mLogcatTag, "onMethodCall " + e);
            result.notImplemented();
        }
    }

    public void pause(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        videoEngine.pause();
        result.success(null);
    }

    public void play(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        // Runs before play so events recorded for a taken-over engine reach this bridge's Listener
        // before new playback events.
        syncPreRenderState();
        videoEngine.play();
        result.success(null);
    }

    public void setClipToBounds(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        result.success(null);
    }

    /**
     * "time" must arrive as a Double, since casting an Integer to double throws. The reply is sent
     * at once, and the outcome comes later as "seekCompleted" with the serial number captured
     * here.
     */
    public void setCurrentPlaybackTime(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        HashMap<String, Object> args = (HashMap<String, Object>) arguments;
        double milliseconds = (double) args.get("time");
        // The serial number is kept in a field, which renderSeekComplete in onVideoEngineInfos
        // reads when it fires; the seek completion below reports this seek's own number.
        int seekSerialNo = (int) args.get("seekSerialNo");
        mSeekSerialNo = seekSerialNo;

        // The cast truncates, so 1500.7 seeks to 1500.
        videoEngine.seekTo((int) milliseconds, new SeekCompletionListener() {
            @Override
            public void onCompletion(boolean success) {
                Map<String, Object> args = new HashMap<>();
                args.put("success", success);
                args.put("seekSerialNo", seekSerialNo);
                mMethodChannel.invokeMethod("seekCompleted", args);
            }
        });
        result.success(null);
    }

    /**
     * Only the key is logged, never the value.
     */
    public void setCustomHeader(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        HashMap<String, Object> args = (HashMap<String, Object>) arguments;
        String key = (String) args.get("key");
        String value = (String) args.get("value");
        TTVideoEngineLog.d(mLogcatTag, "setCustomHeader key:" + key);

        videoEngine.setCustomHeader(key, value);
        result.success(null);
    }

    public void setHardwareDecode(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        // Key 7 is the same key that create sets to 1 for DRM engines, so this overrides that
        // choice.
        int enable = (boolean)arguments ? 1 : 0;
        videoEngine.setIntOption(7, enable);
        result.success(null);
    }

    public void setLooping(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        videoEngine.setLooping((boolean)arguments);
        result.success(null);
    }

    public void setMirrorHorizontal(Object arguments, MethodChannel.Result result) {
        if (mVideoEngine == null) {
            result.success(null);
            return;
        }
        boolean on = (boolean) arguments;
        mVideoEngine.setMirrorHorizontal(on);
        result.success(null);
    }

    public void setMirrorVertical(Object arguments, MethodChannel.Result result) {
        if (mVideoEngine == null) {
            result.success(null);
            return;
        }
        boolean on = (boolean) arguments;
        mVideoEngine.setMirrorVertical(on);
        result.success(null);
    }

    public void setMuted(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        // Muting is separate from the stored volume fields, so unmuting leaves them as they were.
        videoEngine.setIsMute((boolean)arguments);
        result.success(null);
    }

    /**
     * Ignores non-numeric arguments. The value is clamped to 0..1 (1.3 becomes 1.0), copied to
     * both stored channels in track mode, then scaled by the maximum: 0.5 with maximum 15 sets 7.5
     * on both channels.
     */
    public void setNormalizedVolume(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        // 验证参数类型
        if (!(arguments instanceof Number)) {
            result.success(null);
            return;
        }

        double normalizedVolume = ((Number) arguments).doubleValue();
        
        // 确保在 0.0-1.0 范围内
        normalizedVolume = Math.max(0.0, Math.min(1.0, normalizedVolume));

        if (mIsTrackVolumeEnabled) {
            // 分轨音量模式，将归一化音量应用于左右声道
            float volume = (float) normalizedVolume;
            mCurrentVolumeLeft = volume;
            mCurrentVolumeRight = volume;
        }
        // Both modes scale the engine volume by the maximum, as setVolume does.
        float maxVolume = videoEngine.getMaxVolume();
        float targetVolume = (float) normalizedVolume * maxVolume;
        videoEngine.setVolume(targetVolume, targetVolume);
        
        result.success(null);
    }

    /**
     * Picks the setter from the value's runtime type: Integer, String, or Double narrowed to
     * float. The standard codec decodes Dart ints beyond 32 bits as Long, and those, booleans and
     * null are skipped without error; the reply is null in every case.
     */
    public void setOption(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        HashMap<String, Object> args = (HashMap<String, Object>) arguments;
        int key = (int) args.get("key");
        Object value = args.get("value");
        if (value != null) {
            TTVideoEngineLog.d(TAG, "setOption " + value.getClass());
        }
        if (value instanceof Integer) {
            videoEngine.setIntOption(key, (int) value);
        } else if (value instanceof String) {
            videoEngine.setStringOption(key, (String) value);
        } else if (value instanceof Double) {
            videoEngine.setFloatOption(key, (float) (double) value);
        }

        result.success(null);
    }

    /**
     * The argument must be a Double; 1.5 becomes a speed of 1.5f.
     */
    public void setPlaybackSpeed(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        double speedRate = (double) arguments;
        PlaybackParams params = new PlaybackParams();
        params.setSpeed((float) speedRate);
        videoEngine.setPlaybackParams(params);
        result.success(null);
    }

    public void setRadioMode(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        boolean on = (boolean) arguments;
        videoEngine.setRadioMode(on);
        result.success(null);
    }

    public void setRotation(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        int degrees = (int) arguments;
        videoEngine.setRotation(degrees);
        result.success(null);
    }

    /**
     * Same mapping as preRenderFirstFrame: 3 gives 1, 2 gives 2, 1 or any other gives 0. Without a
     * container view the mode is only stored, and setPlayerContainerView applies it later.
     */
    public void setScalingMode(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        int displayMode = (int)arguments;
        switch (displayMode) {
            case 3:
                // aspect fit
                mDisplayMode = 1;
                break;
            case 2:
                // aspect fill
                mDisplayMode = 2;
                break;
            case 1:
                // scale to fill
            default:
                mDisplayMode = 0;
                break;
        }

        // 检查是否已经初始化
        if (mFlutterVideoView != null) {
            videoEngine.setDisplayMode(mFlutterVideoView.getVideoView(), mDisplayMode);
            videoEngine.forceDraw();
        }
        result.success(null);
    }

    /**
     * Only an Integer argument changes the subtitle; any other type is logged and ignored.
     */
    public void setSelectedSubtitle(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        TTVideoEngineLog.d(TAG, "setSelectedSubtitle " + arguments);
        if (arguments instanceof Integer) {
            videoEngine.setIntOption(530, (int)arguments);
        }
        result.success(null);
    }

    /**
     * Enabling sets six keys and disabling resets four; keys 258 and 489 keep 1 and 6 after
     * disabling.
     */
    public void setSmoothSwitchEnable(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        boolean flag = (boolean) arguments;
        if (flag) {
            videoEngine.setIntOption(671, 1);
            videoEngine.setIntOption(258, 1);
            videoEngine.setIntOption(489, 6);
            videoEngine.setIntOption(33, 1);
            videoEngine.setIntOption(17, 1);
            videoEngine.setIntOption(46501, 1);
        } else {
            videoEngine.setIntOption(671, 0);
            videoEngine.setIntOption(33, 0);
            videoEngine.setIntOption(17, 0);
            videoEngine.setIntOption(46501, 0);
        }
        result.success(null);
    }

    /**
     * The Double argument is truncated, so 12.9 becomes 12.
     */
    public void setStartTime(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        double second = (double) arguments;
        videoEngine.setStartTime((int)second);
        result.success(null);
    }

    public void setSubTag(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        String tag = (String)arguments;
        videoEngine.setSubTag(tag);
        result.success(null);
    }

    public void setSubtitleAuthToken(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        
        TTVideoEngineLog.d(TAG, "setSubtitleAuthToken");
        String token = (String) arguments;
        videoEngine.setSubAuthToken(token);
        result.success(null);
    }

    /**
     * Writes one value to keys 534 and 669 together; visibility is a separate key written by
     * setSubtitleShow.
     */
    public void setSubtitleEnabled(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        TTVideoEngineLog.d(TAG, "setSubtitleEnabled " + arguments);

        if (arguments instanceof Boolean) {
            int value = ((Boolean) arguments) ? 1 : 0;
            videoEngine.setIntOption(534, value);
            videoEngine.setIntOption(669, value);
        }

        result.success(null);
    }

    public void setSubtitleShow(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        TTVideoEngineLog.d(TAG, "setSubtitleShow " + arguments);

        if (arguments instanceof Boolean) {
            boolean show = (boolean) arguments;
            videoEngine.setIntOption(533,
                    show ? 1 : 0);
        }

        result.success(null);
    }

    /**
     * Expects the subtitle description as a JSON string; invalid JSON is logged and skipped with a
     * null reply, while a non-String argument throws a ClassCastException, which onMethodCall
     * answers with notImplemented.
     */
    public void setSubtitles(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        
        TTVideoEngineLog.d(TAG, "setSubtitles " + arguments);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject((String) arguments);
        } catch (JSONException e) {
            TTVideoEngineLog.d(e);
        }
        if (jsonObject != null) {
            SubDesInfoModel infoModel = new SubDesInfoModel(jsonObject);
            videoEngine.setSubDesInfoModel(infoModel);
        }

        result.success(null);
    }

    /**
     * The first argument to openTextureSR is always true; only the second follows the Dart flag.
     */
    public void setSuperReoslutionEnabled(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        boolean enable = (boolean) arguments;
        videoEngine.openTextureSR(true, enable);
        result.success(null);
    }

    /**
     * Sets a process-wide engine value first, then reads "autoStart", "asynInit", "scaleType" and
     * "algorithm", all required. It prepares a model directory under the app cache and applies the
     * steps in order, ending with openTextureSR, which starts super resolution only when autoStart
     * is true.
     */
    public void setSuperResolutionInitConfig(Object arguments, MethodChannel.Result result) {
        TTVideoEngine.setIntValue(719, 1);

        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        TTVideoEngineLog.d(TAG, "setSuperResolutionInitConfig " + arguments);
        HashMap<String, Object> args = (HashMap<String, Object>) arguments;
        boolean autoStart = (boolean) args.get("autoStart");
        boolean asyncInit = (boolean) args.get("asynInit");
        // Any positive scaleType becomes 1 and everything else 0, so 3 gives 1 and 0 or -2 give 0.
        int scaleType = ((int) args.get("scaleType")) > 0 ? 1 : 0;
        int algorithm = (int) args.get("algorithm");

        // -1 时使用默认算法 5
        algorithm = algorithm == -1 ? 5 : algorithm;

        // Uses sContext, so registerChannel must have run; the mkdirs result is not checked.
        File cacheDir = sContext.getCacheDir();
        File externalModelDownloadDir = new File(cacheDir, "vodbmf");

        if (!externalModelDownloadDir.exists()) {
            externalModelDownloadDir.mkdirs();
        }
        videoEngine.asyncInitSR(asyncInit);
        videoEngine.dynamicControlSR(true);
        videoEngine.setSRInitConfig(algorithm, externalModelDownloadDir.getAbsolutePath(), "SR", "SR",
                2, scaleType /* type */, 0);

        videoEngine.ignoreSRResolutionLimit(true);
        videoEngine.openTextureSR(true, autoStart);

        result.success(null);
    }

    public void setTag(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        String tag = (String)arguments;
        videoEngine.setTag(tag);
        result.success(null);
    }

    /**
     * Flips the mode that both volume getters and setters read; the stored channel values are
     * kept, so switching back to track mode reports the last values set.
     */
    public void setTrackVolumeEnabled(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        boolean enabled = (boolean) arguments;
        mIsTrackVolumeEnabled = enabled;

        // 设置引擎的分轨音量模式
        int intOption = enabled ? 1 : 0;
        videoEngine.setIntOption(415, intOption);

        result.success(null);
    }

    /**
     * Does nothing when this bridge took over a pre-render engine; otherwise a map that
     * SourceUtils cannot convert leaves the source unchanged.
     */
    public void setUrlSource(Object arguments, MethodChannel.Result result) {
        if (mPreRenderVideoEngine) {
            result.success(null);
            return;
        }
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        HashMap<String, Object> configs = (HashMap<String, Object>) arguments;
        DirectUrlSource directUrlSource = SourceUtils.map2DirectUrlSource(configs);
        if (directUrlSource != null) {
            videoEngine.setStrategySource(directUrlSource);
        }
        result.success(null);
    }

    /**
     * Skipped for a taken-over engine. The DRM token is set only with a converted source and a
     * non-empty token, while DRM engines get key 670 reset to 0 even when conversion failed.
     */
    public void setVidSource(Object arguments, MethodChannel.Result result) {
        if (mPreRenderVideoEngine) {
            result.success(null);
            return;
        }
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        HashMap<String, Object> configs = (HashMap<String, Object>) arguments;
        StrategySource strategySource = SourceUtils.map2StrategySource(configs);
        String drmLicenseAuthToken = SourceUtils.getDrmLicenseAuthToken(configs);
        if (strategySource != null) {
            videoEngine.setStrategySource(strategySource);
            if (!TextUtils.isEmpty(drmLicenseAuthToken)) {
                // 设置 drm 的 license 鉴权 token
                videoEngine.setDrmLicenseAuthToken(drmLicenseAuthToken);
            }
        }
        if (mUseDrm) {
            videoEngine.setIntOption(670, 0);
        }
        result.success(null);
    }

    /**
     * Same rules as setUrlSource, using a video model source instead of a direct URL.
     */
    public void setVideoModelSource(Object arguments, MethodChannel.Result result) {
        if (mPreRenderVideoEngine) {
            result.success(null);
            return;
        }
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        HashMap<String, Object> configs = (HashMap<String, Object>) arguments;
        VideoModelSource videoModelSource = SourceUtils.map2VideoModelSource(configs);
        if (videoModelSource != null) {
            videoEngine.setStrategySource(videoModelSource);
        }
        result.success(null);
    }

    /**
     * "left" and "right" must be Doubles and are not clamped; both modes scale by the maximum, so
     * 0.2 and 0.8 with maximum 15 give 3.0 and 12.0. Only track mode stores the raw values for
     * getVolume.
     */
    public void setVolume(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }

        HashMap<String, Object> volumeMap = (HashMap<String, Object>) arguments;
        double left = (double) volumeMap.get("left");
        double right = (double) volumeMap.get("right");

        if (mIsTrackVolumeEnabled) {
            // 分轨音量模式时，记录左右声道音量并按最大音量设置
            TTVideoEngineLog.e(TAG, "setTrackVolume: left: " + left + ", right: " + right);

            mCurrentVolumeLeft = (float) left;
            mCurrentVolumeRight = (float) right;

            float maxVolume = videoEngine.getMaxVolume();
            videoEngine.setVolume((float) left * maxVolume, (float) right * maxVolume);
        } else {
            // 系统音量模式时，左右声道按最大音量比例设置
            float maxVolume = videoEngine.getMaxVolume();
            TTVideoEngineLog.e(TAG, "setSystemVolume: left: " + left + ", right: " + right + "maxVolume: " + maxVolume);
            videoEngine.setVolume((float) left * maxVolume, maxVolume * (float) right);
        }

        result.success(null);
    }

    /**
     * Without a view from setPlayerContainerView the snapshot fails. A SurfaceView is captured
     * through the engine's asynchronous callback, and a TextureView synchronously from the view.
     * The reply comes at once, and the outcome arrives later as "snapshotCompletion".
     */
    public void snapshot(Object arguments, MethodChannel.Result result) {
        // With no engine the reply is null and no "snapshotCompletion" follows; otherwise exactly
        // one completion is sent on every path.
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        String filePath = (String) arguments;

        if (mFlutterVideoView == null) {
            // No view means no bitmap, so the completion reports failure for this path.
            handleSnapshot(filePath, null);
        } else if (mFlutterVideoView.isSurfaceView()) {
            videoEngine.snapshot((bitmap, width, height) -> {
                TTVideoEngineLog.d(mLogcatTag, "onSnapshot");
                handleSnapshot(filePath, bitmap);
            });
        } else {
            Bitmap bitmap = mFlutterVideoView.snapshot();
            handleSnapshot(filePath, bitmap);
        }

        result.success(null);
    }

    /**
     * Sets up the manager lazily, refuses with false unless the engine is in the playing state,
     * and installs this bridge's listener on the shared manager before starting, so the start
     * events go to this player's event stream.
     */
    public void startPictureInPicture(Object arguments, MethodChannel.Result result) {
        // 确保 PictureInPictureManager 已初始化
        if (mPictureInPictureManager == null) {
            mPictureInPictureManager = PictureInPictureManager.getInstance();
            if (mVideoEngine != null && mFlutterVideoView != null) {
                String viewType = mFlutterVideoView.isSurfaceView() ? "SurfaceView" : "TextureView";
                mPictureInPictureManager.setupPlayer(mVideoEngine, sContext, viewType, mFlutterVideoView);
            }
        }
        
        // 检查播放器状态
        if (mVideoEngine != null && mVideoEngine.getPlaybackState() != TTVideoEngine.PLAYBACK_STATE_PLAYING) {
            TTVideoEngineLog.w(mLogcatTag, "Cannot start PIP when player is not playing");
            result.success(Boolean.FALSE);
            return;
        }
        // 设置事件监听器并开始画中画
        if (mPictureInPictureManager != null) {
            mPictureInPictureManager.setListener(mPipEventListener);
            boolean started = mPictureInPictureManager.startPictureInPicture();
            result.success(started);
        } else {
            TTVideoEngineLog.e(mLogcatTag, "Cannot start PIP: PictureInPictureManager not initialized");
            result.success(Boolean.FALSE);
        }
    }

    public void stop(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        videoEngine.stop();
        result.success(null);
    }

    /**
     * Stops only when this bridge has a manager, but keeps the field, unlike closeAsync.
     */
    public void stopPictureInPicture(Object arguments, MethodChannel.Result result) {
        if (mPictureInPictureManager != null) {
            mPictureInPictureManager.stopPictureInPicture();
        }
        result.success(null);
    }

    /**
     * Sends a map whose only key is "event", so Dart tells these events apart by that string
     * alone.
     */
    private void sendPipEvent(String eventType) {
        // 发送画中画事件到Flutter
        Map<String, Object> args = new HashMap<>();
        args.put("event", eventType);
        mSampleEventChannel.sendEventToStream(args);
    }

    /**
     * Key 675 takes the rendition index as given; switchHlsVideoBitrate below writes its value to
     * key 755 the same way.
     */
    public void switchHlsAudioRendition(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        int audio = (int) arguments;
        videoEngine.setIntOption(675, audio);
        result.success(null);
    }

    public void switchHlsVideoBitrate(Object arguments, MethodChannel.Result result) {
        TTVideoEngine videoEngine = mVideoEngine;
        if (videoEngine == null) {
            result.success(null);
            return;
        }
        int bitRate = (int) arguments;
        TTVideoEngineLog.d(mLogcatTag, "TTF switchHlsVideoBitrate :" + bitRate);
        videoEngine.setIntOption(755, bitRate);
        result.success(null);
    }

    /**
     * The completion always carries the given path and a success flag, so a null bitmap or path
     * reports false.
     */
    private void handleSnapshot(String filePath, Bitmap bitmap) {
        sExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> args = new HashMap<>();
                boolean snapshotSuccess = saveBitmapToFile(filePath, bitmap);
                args.put("success", snapshotSuccess);
                args.put("filePath", filePath);
                mMethodChannel.invokeMethod("snapshotCompletion", args);
            }
        });
    }

    /**
     * Writes a PNG, where Android ignores the quality value of 100. The bitmap is recycled after
     * any write attempt, whether it succeeded or failed, so callers must not use it afterwards;
     * with a null path or bitmap nothing is written and the result is false.
     */
    private boolean saveBitmapToFile(String filePath, Bitmap bitmap) {
        boolean snapshotSuccess = false;
        if (filePath != null && bitmap != null) {
            File file = new File(filePath);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                snapshotSuccess = true;
            } catch (IOException e) {
                TTVideoEngineLog.d(mLogcatTag, "saveBitmapToFile error:" + e);
                snapshotSuccess = false;
            }
            bitmap.recycle();
        }
        return snapshotSuccess;
    }

    /**
     * Replays only for a taken-over engine that is prepared and stopped. EngineParams.remove takes
     * the entry out, so the recorder runs at most once, and later play calls find no entry.
     */
    private void syncPreRenderState() {
        if (mVideoEngine != null &&
                mPreRenderVideoEngine &&
                mVideoEngine.isPrepared()
                && mVideoEngine.getPlaybackState() == TTVideoEngine.PLAYBACK_STATE_STOPPED) {
            EngineParams engineParams = EngineParams.remove(mVideoEngine);
            if (engineParams != null) {
                VideoEngineListenerRecorder recorder = engineParams.recorder;
                if (recorder != null) {
                    recorder.execute(mListener);
                }
            }
        }
    }

    /**
     * Two static tables: MAP holds per-engine data with weak engine keys, so entries go once an
     * engine is collected; ENGINE_LOOKUP_MAP maps the Dart hashCode to a weak engine reference.
     * Every method that reads or writes them, except clear and findEngine, is synchronized on the
     * class.
     */
    public static class EngineParams {

        /**
         * Accessed through get, remove and findEngine; nothing removes entries here except remove
         * and garbage collection of the engine.
         */
        public static final WeakHashMap<TTVideoEngine, EngineParams> MAP
            = new WeakHashMap<TTVideoEngine, EngineParams>();

        // 基于 hashCode 的引擎查找表，用于快速查找
        private static final HashMap<Integer, WeakReference<TTVideoEngine>>
                ENGINE_LOOKUP_MAP = new HashMap<>();

        /**
         * Set only for pre-created engines; syncPreRenderState reads it after removing the entry.
         */
        VideoEngineListenerRecorder recorder;

        WeakReference<TTVideoEngineBridge> preCreatedTTVideoEngineBridge;

        /**
         * Acts only when a live pre-created bridge is referenced: it unregisters that bridge's
         * channels and drops the reference, leaving the recorder for replay.
         */
        private void clear() {
            TTVideoEngineBridge bridge = null;
            if (preCreatedTTVideoEngineBridge != null) {
                bridge = preCreatedTTVideoEngineBridge.get();
            }
            if (bridge == null) {
                return;
            }
            bridge.unregisterChannel();
            preCreatedTTVideoEngineBridge.clear();
            preCreatedTTVideoEngineBridge = null;
        }

        /**
         * Creates and stores an empty entry when none exists, so even a read adds the engine to
         * MAP.
         */
        public static synchronized EngineParams get(TTVideoEngine engine) {
            EngineParams params = MAP.get(engine);
            if (params == null) {
                params = new EngineParams();
                MAP.put(engine, params);
            }
            return params;
        }

        public static synchronized EngineParams remove(TTVideoEngine engine) {
            return MAP.remove(engine);
        }

        /**
         * Scans MAP linearly and matches only entries that still reference a live pre-created
         * bridge with this hashCode; findEngineByHashCode calls it while holding the class lock.
         */
        @Nullable
        public static TTVideoEngine findEngine(int hashCode) {
            Set<Map.Entry<TTVideoEngine, EngineParams>> entries = MAP.entrySet();
            for (Map.Entry<TTVideoEngine, EngineParams> entry : entries) {
                EngineParams params = entry.getValue();
                TTVideoEngineBridge bridge = null;
                if (params.preCreatedTTVideoEngineBridge != null) {
                    bridge = params.preCreatedTTVideoEngineBridge.get();
                }
                if (bridge != null && bridge.mFlutterRefHashCode == hashCode) {
                    return entry.getKey();
                }
            }
            return null;
        }

        /**
         * 注册引擎到查找表
         */
        public static synchronized void registerEngine(int hashCode, TTVideoEngine engine) {
            ENGINE_LOOKUP_MAP.put(hashCode, new WeakReference<>(engine));
            TTVideoEngineLog.d(TAG, "registerEngine - hashCode: " + hashCode + ", engine: " + Integer.toHexString(engine.hashCode()));
        }

        /**
         * 从查找表中移除引擎
         */
        public static synchronized void unregisterEngine(int hashCode) {
            WeakReference<TTVideoEngine> weakRef = ENGINE_LOOKUP_MAP.remove(hashCode);
            if (weakRef != null) {
                weakRef.clear();
            }
            TTVideoEngineLog.d(TAG, "unregisterEngine - hashCode: " + hashCode);
        }

        /**
         * 根据索引快速查找引擎
         */
        @Nullable
        public static synchronized TTVideoEngine findEngineByHashCode(int hashCode) {
            WeakReference<TTVideoEngine> weakRef = ENGINE_LOOKUP_MAP.get(hashCode);
            TTVideoEngine engine = weakRef != null ? weakRef.get() : null;

            // 如果弱引用已被回收，移除无效的引用
            if (weakRef != null && engine == null) {
                ENGINE_LOOKUP_MAP.remove(hashCode);
                TTVideoEngineLog.w(TAG, "findEngineByHashCode - engine was garbage collected for hashCode: " + hashCode);
            }

            // 如果在新的查找表中没找到，尝试从旧的 MAP 中查找（向后兼容）
            if (engine == null) {
                engine = EngineParams.findEngine(hashCode);
                if (engine != null) {
                    TTVideoEngineLog.d(TAG, "findEngineByHashCode - found in legacy MAP, hashCode: " + hashCode);
                }
            }

            if (engine == null) {
                TTVideoEngineLog.e(TAG, "findEngineByHashCode - engine not found for hashCode: " + hashCode +
                    ". Available in new MAP: " + ENGINE_LOOKUP_MAP.size() +
                    ", in legacy MAP: " + EngineParams.MAP.size());
            }

            return engine;
        }
    }

    /**
     * Turns engine callbacks into maps keyed "event" on the bridge's event stream, or into method
     * calls on its channel. It reads and writes the bridge's fields directly, including the
     * buffering percentage and seek serial number.
     */
    public static class Listener implements VideoEngineListener {
        private final TTVideoEngineBridge mBridge;

        public Listener(TTVideoEngineBridge bridge) {
            mBridge = bridge;
        }

        @Override
        public int chooseRenditionInfoId(int renditionInfoCount) {
            int info = -1;
            // 这里使用 result 来同步获取
            Object result = mBridge.mMethodChannel.invokeMethodSyncWithResult(
                    "selectHlsRendition", renditionInfoCount);
            if (result instanceof Integer) {
                TTVideoEngineLog.d(mBridge.mLogcatTag, "TTF chooseRenditionInfoId :" + result);
                info = (int)result;
            }
            return info;
        }

        @Override
        public int chooseVariantBandWidth() {
            int bandWidth = -1;
            // 这里使用 result 来同步获取
            Object result = mBridge.mMethodChannel.invokeMethodSyncWithResult(
                    "selectHlsVideoStream", null);
            if (result instanceof Integer) {
                TTVideoEngineLog.d(mBridge.mLogcatTag, "TTF chooseVariantBandWidth :" + result);
                bandWidth = (int)result;
            }
            return bandWidth;
        }

        @Override
        public void onBufferingUpdate(TTVideoEngine engine, int percent) {
            mBridge.mCachePercent = percent;
        }


        @Override
        public void onCompletion(TTVideoEngine engine) {
            Map<String, Object> args = new HashMap<>();
            args.put("event", "didFinish");
            mBridge.mSampleEventChannel.sendEventToStream(args);
        }

        @Override
        public void onCurrentPlaybackTimeUpdate(TTVideoEngine engine, int time) {
            // 播放进度更新时更新画中画窗口状态
            if (mBridge.mPictureInPictureManager != null) {
                mBridge.mPictureInPictureManager.updateFloatingWindowState();
            }
        }

        @Override
        public void onError(Error error) {
            Map<String, Object> args = new HashMap<>();
            args.put("event", "didFinish");
            // A null error sends exactly the same map as a normal completion.
            if (error != null) {
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("code", error.code);
                errorMap.put("msg", error.description);
                args.put("error", errorMap);
            }
            mBridge.mSampleEventChannel.sendEventToStream(args);
        }

        @Override
        public boolean onFetchedVideoInfo(VideoModel videoModel) {
            Map<String, Object> args = new HashMap<>();
            args.put("event", "fetchedVideoModel");
            mBridge.mSampleEventChannel.sendEventToStream(args);
            return false;
        }

        @Override
        public void onLoadStateChanged(TTVideoEngine engine, int loadState) {
            Map<String, Object> args = new HashMap<>();
            args.put("event", "loadStateDidChanged");
            args.put("loadState", loadState);
            mBridge.mSampleEventChannel.sendEventToStream(args);
        }

        @Override
        public void onPlaybackStateChanged(TTVideoEngine engine, int playbackState) {
            Map<String, Object> args = new HashMap<>();
            args.put("event", "playbackStateDidChanged");
            args.put("playbackState", playbackState);
            mBridge.mSampleEventChannel.sendEventToStream(args);
            // 播放器状态变化时，更新画中画窗口状态
            if (mBridge.mPictureInPictureManager != null) {
                mBridge.mPictureInPictureManager.updateFloatingWindowState();
            }
        }

        @Override
        public void onPrepared(TTVideoEngine engine) {
            Map<String, Object> args = new HashMap<>();
            args.put("event", "onPrepared");
            mBridge.mSampleEventChannel.sendEventToStream(args);
            // 确保视频准备完成后更新画中画窗口状态和尺寸
            if (mBridge.mPictureInPictureManager != null) {
                mBridge.mPictureInPictureManager.updateFloatingWindowVideoSize();
                mBridge.mPictureInPictureManager.updateFloatingWindowState();
            }
        }

        @Override
        public void onRenderStart(TTVideoEngine engine) {
            Map<String, Object> args = new HashMap<>();
            args.put("event", "readyToDisplay");
            mBridge.mSampleEventChannel.sendEventToStream(args);
        }

        @Override
        public void onSubInfoCallback(int infoType, String infoString) {
            Map<String, Object> args = new HashMap<>();
            args.put("event", "onSubtitleShow");
            try {
                JSONObject object = new JSONObject(infoString);
                String info = object.optString("info");
                args.put("content", info);
                long pts = object.optLong("pts");
                args.put("pts", pts);
                long duration = object.optLong("duration");
                args.put("duration", duration);
            } catch (JSONException e) {
                TTVideoEngineLog.d(e);
                return;
            }
            mBridge.mSampleEventChannel.sendEventToStream(args);
        }

        @Override
        public void onSubLoadFinished(int finish) {
            // 无需处理，结果由 onSubLoadFinished2 上报
        }

        @Override
        public void onSubLoadFinished2(int status, String infoString) {
            Map<String, Object> args = new HashMap<>();
            args.put("event", "onSubtitleFileLoadResult");
            // "success" carries the engine's raw int status, not a boolean.
            args.put("success", status);
            mBridge.mSampleEventChannel.sendEventToStream(args);
        }

        @Override
        public void onSubPathInfo(String info, Error error) {
            Map<String, Object> args = new HashMap<>();
            args.put("event", "onSubtitlesFetched");
            args.put("subtitleInfo", info);
            if (error != null) {
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("code", error.code);
                errorMap.put("msg", error.description);
                args.put("error", errorMap);
            }
            mBridge.mSampleEventChannel.sendEventToStream(args);
        }

        @Override
        public void onSubSwitchCompleted(int result, int subId) {
            Map<String, Object> args = new HashMap<>();
            args.put("event", "onSubtitleSelected");
            // Like onSubLoadFinished2, "success" is the raw int result code.
            args.put("success", result);
            args.put("subtitleId", subId);
            mBridge.mSampleEventChannel.sendEventToStream(args);
        }

        @Override
        public void onVideoEngineInfos(VideoEngineInfos videoEngineInfos) {
            if (videoEngineInfos != null) {
                // 这里处理seek 拖动渲染完成
                if (TextUtils.equals(videoEngineInfos.getKey(), "renderSeekComplete")) {
                    Map<String, Object> args = new HashMap<>();
                    args.put("seekSerialNo", mBridge.mSeekSerialNo);
                    mBridge.mMethodChannel.invokeMethod("seekRenderCompleted", args);
                }
                // 处理缓存命中大小
                if (videoEngineInfos.getKey().equals("mdlhitcachesize")) {
                    final String taskKey = videoEngineInfos.getUsingMDLPlayTaskKey();
                    final long cacheSize = videoEngineInfos.getUsingMDLHitCacheSize();
                    TTVideoEngineLog.d(TAG, "hit cache size: " + cacheSize + ", taskKey: " + taskKey);
                    Map<String, Object> args = new HashMap<>();
                    args.put("event", "onMediaCacheChange");
                    // A null task key is sent as an empty string, so Dart always receives a
                    // String.
                    args.put("key", taskKey == null ? "" : taskKey);
                    args.put("cacheSize", cacheSize);
                    mBridge.mSampleEventChannel.sendEventToStream(args);
                }
            }
        }

        @Override
        public void onVideoSizeChanged(TTVideoEngine engine, int width, int height) {
            // 视频尺寸改变时，更新画中画窗口的宽高比
            if (mBridge.mPictureInPictureManager != null) {
                mBridge.mPictureInPictureManager.updateVideoSize(engine);
            }
        }

        @Override
        public void onVideoStreamBitrateChanged(Resolution resolution, int bitrate) {
            // Only the bitrate is forwarded; the Resolution is dropped.
            mBridge.mMethodChannel.invokeMethod("switchHlsBitrate", bitrate);
        }

        @Override
        public void streamInfos(TTVideoEngineMasterPlaylist masterPlaylist) {
            // Serialised with Gson into a JSON string, so Dart receives text to decode rather than
            // a map.
            String json = Utils.getGson().toJson(masterPlaylist);
            TTVideoEngineLog.d(mBridge.mLogcatTag, "TTF streamInfos :" + json);
            mBridge.mMethodChannel.invokeMethod("getHlsStreamInfos", json);
        }
    }
}
