// Stand-in for TTVideoEngine (not served here). A video engine and renderer is not rebuilt: this one
// decodes and draws nothing. It keeps what it is given (options, settings, surface), opens its source as
// far as the JVM can (a local file is there or not, a video model's JSON, a local HLS master playlist, a
// local subtitle file), runs a playback clock on the main looper's time, and fires the callbacks that an
// engine fires, posted to the main thread; it asks the HLS choices from a thread of its own. Settings are
// logged under the tag "TTVideoEngine". Figures that a source doesn't state are stand-ins (see VideoModel).
package com.ss.ttvideoengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import com.ss.ttm.player.PlaybackParams;
import com.ss.ttvideoengine.model.VideoModel;
import com.ss.ttvideoengine.source.DirectUrlSource;
import com.ss.ttvideoengine.source.VidPlayAuthTokenSource;
import com.ss.ttvideoengine.source.VideoModelSource;
import com.ss.ttvideoengine.strategy.StrategyManager;
import com.ss.ttvideoengine.strategy.source.StrategySource;
import com.ss.ttvideoengine.utils.Error;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class TTVideoEngine {
  public static final int PLAYBACK_STATE_STOPPED = 0;
  public static final int PLAYBACK_STATE_PLAYING = 1;
  public static final int PLAYBACK_STATE_PAUSED = 2;
  public static final int LOAD_STATE_PLAYABLE = 1;
  public static final int LOAD_STATE_STALLED = 2;
  public static final int ERROR_SOURCE = -100;
  public static final int ERROR_AUTH = -101;
  public static final int ERROR_SUBTITLE = -102;
  static final String TAG = "TTVideoEngine";
  private static final int TICK_MS = 500;
  private static final Pattern CUE =
      Pattern.compile("(\\d+):(\\d{2}):(\\d{2})[,.](\\d{3}) --> (\\d+):(\\d{2}):(\\d{2})[,.](\\d{3})");
  private static final Map<Integer, Integer> VALUES = new HashMap<>();
  private static final Set<TTVideoEngine> ENGINES = Collections.newSetFromMap(new WeakHashMap<>());

  private final Context mContext;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private final Map<Integer, Object> mOptions = new HashMap<>();
  private final Map<String, Object> mSettings = new HashMap<>();
  private final Runnable mTick = this::tick;
  private VideoEngineCallback mCallback;
  private VideoEngineInfoListener mInfoListener;
  private VideoInfoListener mVideoInfoListener;
  private TTVideoEnginePlayHLSChooseStreamCallback mHlsCallback;
  private SubInfoSimpleCallBack mSubCallback;
  private StrategySource mSource;
  private VideoModel mModel;
  private TTVideoEngineMasterPlaylist mPlaylist;
  private Resolution mResolution;
  private volatile int mWidth;
  private volatile int mHeight;
  private int mBufferPercent;
  private long mCachedBytes;
  private int mPlaybackState = PLAYBACK_STATE_STOPPED;
  private boolean mPrepared;
  private boolean mPlayed;
  private boolean mReleased;
  /** The position when the clock last started or stopped, and when it started. */
  private int mPosition;
  private long mClockStart;
  private float mSpeed = 1f;
  private float mVolume;
  private SubDesInfoModel mSubtitles;
  private List<Object[]> mCues;
  private Object[] mShownCue;
  private boolean mSRConfigured;
  private boolean mSROpened;

  public TTVideoEngine(Context context, int type) {
    mContext = context.getApplicationContext();
    mVolume = audio().getStreamVolume(AudioManager.STREAM_MUSIC);
    ENGINES.add(this);
  }

  /** An engine that has a source for this vid and has not played: it prepares its first frame. */
  public static TTVideoEngine getPreRenderEngine(String vid) {
    for (TTVideoEngine engine : new ArrayList<>(ENGINES)) {
      if (vid != null && !engine.mPlayed && !engine.mReleased && engine.mSource != null
          && vid.equals(engine.mSource.vid())) {
        if (!engine.mPrepared) {
          engine.prepare();
        }
        return engine;
      }
    }
    return null;
  }

  public static void setIntValue(int key, int value) {
    VALUES.put(key, value);
  }

  public void setVideoEngineCallback(VideoEngineCallback callback) {
    mCallback = callback;
  }

  public void setVideoEngineInfoListener(VideoEngineInfoListener listener) {
    mInfoListener = listener;
  }

  public void setVideoInfoListener(VideoInfoListener listener) {
    mVideoInfoListener = listener;
  }

  public void setPlayerHLSChooseStreamCallback(TTVideoEnginePlayHLSChooseStreamCallback callback) {
    mHlsCallback = callback;
  }

  public void setSubInfoCallBack(SubInfoSimpleCallBack callback) {
    mSubCallback = callback;
  }

  public void setIntOption(int key, int value) {
    mOptions.put(key, value);
    if (key == 530) {
      JSONObject subtitle = subtitle(value);
      fire(mSubCallback, c -> c.onSubSwitchCompleted(subtitle != null ? 1 : 0, value));
      if (subtitle != null && getIntOption(534) == 1) {
        loadSubtitle(subtitle);
      }
    } else if (key == 534) {
      mCues = null;
      if (value == 1) {
        loadSubtitle(subtitle(mOptions.containsKey(530) ? getIntOption(530) : null));
      }
    } else if (key == 755 && mPlaylist != null) {
      new Thread(() -> switchVariant(value)).start();
    }
  }

  public void setFloatOption(int key, float value) {
    mOptions.put(key, value);
  }

  public void setStringOption(int key, String value) {
    mOptions.put(key, value);
  }

  /** Option 43 tells the decoder in use: 2 (hardware) when option 7 asked for it, else 1. */
  public int getIntOption(int key) {
    if (key == 43) {
      return getIntOption(7) == 1 ? 2 : 1;
    }
    Object value = mOptions.get(key);
    return value instanceof Integer ? (Integer) value : 0;
  }

  public long getLongOption(int key) {
    Object value = mOptions.get(key);
    return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : 0L;
  }

  public float getFloatOption(int key) {
    Object value = mOptions.get(key);
    return value instanceof Float ? (Float) value : 0f;
  }

  public String getStringOption(int key) {
    Object value = mOptions.get(key);
    return value instanceof String ? (String) value : null;
  }

  public void setStrategySource(StrategySource source) {
    StrategyManager.instance().getSource().remove(mSource);
    StrategyManager.instance().getSource().add(source);
    mSource = source;
    mPrepared = false;
    mPlaylist = null;
    mModel = source instanceof VideoModelSource ? ((VideoModelSource) source).videoModel
        : new VideoModel(new JSONObject(Collections.singletonMap("vid", source.vid())));
    mResolution = mModel.resolutions[0];
    mWidth = mModel.width;
    mHeight = mModel.height;
  }

  public void play() {
    if (mReleased || mPlaybackState == PLAYBACK_STATE_PLAYING) {
      return;
    }
    mPlayed = true;
    if (!mPrepared && !prepare()) {
      return;
    }
    mClockStart = SystemClock.uptimeMillis();
    setPlaybackState(PLAYBACK_STATE_PLAYING);
    mHandler.post(mTick);
  }

  public void pause() {
    if (mPlaybackState == PLAYBACK_STATE_PLAYING) {
      setPlaybackState(PLAYBACK_STATE_PAUSED);
    }
  }

  public void stop() {
    setPlaybackState(PLAYBACK_STATE_STOPPED);
    mPosition = 0;
  }

  public void releaseAsync() {
    stop();
    mReleased = true;
    ENGINES.remove(this);
    StrategyManager.instance().getSource().remove(mSource);
  }

  public int getPlaybackState() {
    return mPlaybackState;
  }

  public boolean isPrepared() {
    return mPrepared;
  }

  public int getCurrentPlaybackTime() {
    if (mPlaybackState != PLAYBACK_STATE_PLAYING) {
      return mPosition;
    }
    return Math.min(getDuration(), mPosition + (int) ((SystemClock.uptimeMillis() - mClockStart) * mSpeed));
  }

  public int getDuration() {
    return mModel == null ? 0 : mModel.duration;
  }

  public int getVideoWidth() {
    return mWidth;
  }

  public int getVideoHeight() {
    return mHeight;
  }

  public void seekTo(int msec, SeekCompletionListener listener) {
    boolean success = mSource != null && !mReleased;
    if (success) {
      mPosition = Math.max(0, Math.min(getDuration(), msec));
      mClockStart = SystemClock.uptimeMillis();
      mShownCue = null;
    }
    fire(listener, l -> l.onCompletion(success));
    if (success) {
      fire(mInfoListener, l -> l.onVideoEngineInfos(new VideoEngineInfos("renderSeekComplete", null, 0)));
    }
  }

  public void setStartTime(int seconds) {
    keep("startTime", seconds);
    if (mPlaybackState == PLAYBACK_STATE_STOPPED) {
      mPosition = seconds * 1000;
    }
  }

  public void setPlaybackParams(PlaybackParams params) {
    mPosition = getCurrentPlaybackTime();
    mClockStart = SystemClock.uptimeMillis();
    mSpeed = params.getSpeed();
    keep("speed", mSpeed);
  }

  public void setLooping(boolean looping) {
    keep("looping", looping);
  }

  public boolean isLooping() {
    return Boolean.TRUE.equals(mSettings.get("looping"));
  }

  public void setIsMute(boolean mute) {
    keep("mute", mute);
  }

  public void setRadioMode(boolean radioMode) {
    keep("radioMode", radioMode);
  }

  public void setRotation(int rotation) {
    keep("rotation", rotation);
  }

  public void setMirrorHorizontal(boolean mirror) {
    keep("mirrorHorizontal", mirror);
  }

  public void setMirrorVertical(boolean mirror) {
    keep("mirrorVertical", mirror);
  }

  public void setDisplayMode(View view, int mode) {
    keep("displayMode", mode);
  }

  public void setSurface(Surface surface) {
    keep("surface", surface);
  }

  public void forceDraw() {
    Log.d(TAG, "forceDraw");
  }

  public void setTag(String tag) {
    keep("tag", tag);
  }

  public void setSubTag(String subTag) {
    keep("subTag", subTag);
  }

  public void setCustomHeader(String key, String value) {
    keep("header " + key, value);
  }

  public void setDrmLicenseAuthToken(String token) {
    keep("drmLicenseAuthToken", token);
  }

  public void setSubAuthToken(String token) {
    keep("subAuthToken", token);
  }

  public float getMaxVolume() {
    return audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  public float getVolume() {
    return mVolume;
  }

  public void setVolume(float left, float right) {
    mVolume = (left + right) / 2;
    keep("volume", left + "/" + right);
  }

  public void configResolution(Resolution resolution) {
    if (mModel != null && List.of(mModel.resolutions).contains(resolution)) {
      mResolution = resolution;
      keep("resolution", resolution);
    }
  }

  public Resolution getCurrentResolution() {
    return mResolution;
  }

  public Resolution[] supportedResolutionTypes() {
    return mModel == null ? new Resolution[0] : mModel.resolutions.clone();
  }

  public void setSRInitConfig(int algorithm, String modelDir, String libName, String programName, int backend,
      int scaleType, int extra) {
    mSRConfigured = true;
    keep("srInitConfig", algorithm + " " + modelDir + " " + scaleType);
  }

  public void asyncInitSR(boolean async) {
    keep("asyncInitSR", async);
  }

  public void dynamicControlSR(boolean dynamic) {
    keep("dynamicControlSR", dynamic);
  }

  public void ignoreSRResolutionLimit(boolean ignore) {
    keep("ignoreSRResolutionLimit", ignore);
  }

  public void openTextureSR(boolean texture, boolean open) {
    mSROpened = open;
    keep("textureSR", open);
  }

  public boolean isSupportSR() {
    return mSRConfigured;
  }

  public boolean isplaybackUsedSR() {
    return mSRConfigured && mSROpened;
  }

  /** Answers with a blank frame of the video's size, or null before there is one. */
  public void snapshot(SnapshotListener listener) {
    int width = mWidth;
    int height = mHeight;
    fire(listener, l -> l.onSnapShot(
        width > 0 && height > 0 ? Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) : null, width, height));
  }

  /** Reports the subtitle list as the path info, or an error when it holds none. */
  public void setSubDesInfoModel(SubDesInfoModel model) {
    mSubtitles = model;
    JSONArray list = model.list();
    fire(mSubCallback, c -> c.onSubPathInfo(list.toString(),
        list.length() == 0 ? new Error(ERROR_SUBTITLE, "no subtitles") : null));
  }

  /** Opens the source and reports it prepared; false, after onError, when it can't be opened. */
  private boolean prepare() {
    Error error = open();
    if (error != null) {
      fire(mCallback, c -> c.onError(error));
      stop();
      return false;
    }
    mPrepared = true;
    if (mPlaylist == null) {
      prepared();
    } else {
      TTVideoEnginePlayHLSChooseStreamCallback hls = mHlsCallback;
      new Thread(() -> {
        int bandwidth = -1;
        if (hls != null) {
          hls.streamInfos(mPlaylist);
          bandwidth = hls.chooseVariantBandWidth();
          if (!mPlaylist.renditions.isEmpty()) {
            mOptions.put(675, hls.chooseRenditionInfoId(mPlaylist.renditions.size()));
          }
        }
        switchVariant(bandwidth);
        prepared();
      }).start();
    }
    return true;
  }

  private Error open() {
    if (mSource instanceof VidPlayAuthTokenSource) {
      if (((VidPlayAuthTokenSource) mSource).playAuthToken == null
          || ((VidPlayAuthTokenSource) mSource).playAuthToken.isEmpty()) {
        return new Error(ERROR_AUTH, "empty play auth token for vid " + mSource.vid());
      }
      VideoModel model = mModel;
      fire(mVideoInfoListener, l -> l.onFetchedVideoInfo(model));
    } else if (mSource instanceof DirectUrlSource) {
      DirectUrlSource source = (DirectUrlSource) mSource;
      File file = localFile(source.url);
      if (file != null && !file.isFile()) {
        return new Error(ERROR_SOURCE, "can't open " + source.url);
      }
      mBufferPercent = file != null ? 100 : 0;
      mCachedBytes = file != null ? file.length() : 0;
      if (file != null && file.getName().endsWith(".m3u8")) {
        try {
          mPlaylist = TTVideoEngineMasterPlaylist.read(file);
        } catch (IOException | RuntimeException e) {
          return new Error(ERROR_SOURCE, "can't read " + source.url + ": " + e);
        }
      }
    } else if (mSource == null) {
      return new Error(ERROR_SOURCE, "no source");
    }
    return null;
  }

  private void prepared() {
    fire(mCallback, c -> c.onLoadStateChanged(this, LOAD_STATE_STALLED));
    fire(mCallback, c -> c.onPrepared(this));
    fire(mCallback, c -> c.onVideoSizeChanged(this, mWidth, mHeight));
    fire(mCallback, c -> c.onRenderStart(this));
    fire(mCallback, c -> c.onLoadStateChanged(this, LOAD_STATE_PLAYABLE));
    int percent = mBufferPercent;
    fire(mCallback, c -> c.onBufferingUpdate(this, percent));
    if (mSource instanceof DirectUrlSource && ((DirectUrlSource) mSource).cacheKey != null) {
      VideoEngineInfos infos = new VideoEngineInfos("mdlhitcachesize", ((DirectUrlSource) mSource).cacheKey, mCachedBytes);
      fire(mInfoListener, l -> l.onVideoEngineInfos(infos));
    }
  }

  /** Plays the variant of this bandwidth, or the first one, and reports its bitrate and size. */
  private void switchVariant(int bandwidth) {
    TTVideoEngineMasterPlaylist.Variant variant = mPlaylist.variant(bandwidth);
    if (variant == null) {
      variant = mPlaylist.variants.get(0);
    }
    if (variant.resolution != null && variant.resolution.matches("\\d+x\\d+")) {
      mWidth = Integer.parseInt(variant.resolution.split("x")[0]);
      mHeight = Integer.parseInt(variant.resolution.split("x")[1]);
    }
    int bitrate = variant.bandwidth;
    Resolution resolution = mResolution;
    fire(mCallback, c -> c.onVideoStreamBitrateChanged(resolution, bitrate));
    if (mPrepared) {
      fire(mCallback, c -> c.onVideoSizeChanged(this, mWidth, mHeight));
    }
  }

  private void tick() {
    if (mPlaybackState != PLAYBACK_STATE_PLAYING) {
      return;
    }
    int position = getCurrentPlaybackTime();
    fire(mCallback, c -> c.onCurrentPlaybackTimeUpdate(this, position));
    showSubtitle(position);
    if (position >= getDuration()) {
      if (!isLooping()) {
        setPlaybackState(PLAYBACK_STATE_STOPPED);
        mPosition = getDuration();
        fire(mCallback, c -> c.onCompletion(this));
        return;
      }
      mPosition = 0;
      mShownCue = null;
      mClockStart = SystemClock.uptimeMillis();
    }
    mHandler.removeCallbacks(mTick);
    mHandler.postDelayed(mTick, Math.max(1, Math.min(TICK_MS, (long) ((getDuration() - getCurrentPlaybackTime()) / mSpeed))));
  }

  private void setPlaybackState(int state) {
    if (state == mPlaybackState) {
      return;
    }
    mPosition = getCurrentPlaybackTime();
    mPlaybackState = state;
    mHandler.removeCallbacks(mTick);
    fire(mCallback, c -> c.onPlaybackStateChanged(this, state));
  }

  private JSONObject subtitle(Integer id) {
    JSONArray list = mSubtitles == null ? new JSONArray() : mSubtitles.list();
    for (int i = 0; i < list.length(); i++) {
      JSONObject subtitle = list.optJSONObject(i);
      if (subtitle != null && (id == null || subtitle.optInt("id") == id)) {
        return subtitle;
      }
    }
    return null;
  }

  /** Reads a subtitle's cues (SRT or WebVTT) from its local file and reports whether that worked. */
  private void loadSubtitle(JSONObject subtitle) {
    List<Object[]> cues = new ArrayList<>();
    try {
      Object[] cue = null;
      for (String line : Files.readAllLines(localFile(subtitle.getString("url")).toPath())) {
        Matcher matcher = CUE.matcher(line);
        if (matcher.find()) {
          cues.add(cue = new Object[] {millis(matcher, 1), millis(matcher, 5), ""});
        } else if (cue != null && !line.isBlank()) {
          cue[2] = ((String) cue[2]).isEmpty() ? line.trim() : cue[2] + "\n" + line.trim();
        } else {
          cue = null;
        }
      }
    } catch (Exception e) {
      cues = null;
    }
    mCues = cues;
    mShownCue = null;
    int status = cues != null ? 1 : 0;
    String info = subtitle == null ? "{}" : subtitle.toString();
    fire(mSubCallback, c -> c.onSubLoadFinished(status));
    fire(mSubCallback, c -> c.onSubLoadFinished2(status, info));
  }

  private void showSubtitle(int position) {
    if (mCues == null || getIntOption(533) == 0 && mOptions.containsKey(533)) {
      return;
    }
    for (Object[] cue : mCues) {
      if ((int) cue[0] <= position && position < (int) cue[1] && cue != mShownCue) {
        mShownCue = cue;
        Map<String, Object> info = new HashMap<>();
        info.put("info", cue[2]);
        info.put("pts", cue[0]);
        info.put("duration", (int) cue[1] - (int) cue[0]);
        String json = new JSONObject(info).toString();
        fire(mSubCallback, c -> c.onSubInfoCallback(0, json));
      }
    }
  }

  private static int millis(Matcher matcher, int group) {
    return ((Integer.parseInt(matcher.group(group)) * 60 + Integer.parseInt(matcher.group(group + 1))) * 60
        + Integer.parseInt(matcher.group(group + 2))) * 1000 + Integer.parseInt(matcher.group(group + 3));
  }

  /** The file that a URL or path names on this device, or null for a remote URL. */
  private static File localFile(String url) {
    if (url == null || url.isEmpty()) {
      return new File("");
    }
    Uri uri = Uri.parse(url);
    return uri.getScheme() == null ? new File(url) : "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
  }

  private AudioManager audio() {
    return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
  }

  private void keep(String name, Object value) {
    mSettings.put(name, value);
    Log.d(TAG, name + "=" + value);
  }

  /** Posts an event to the main thread for the listener set now. */
  private <T> void fire(T listener, Consumer<T> event) {
    if (listener != null) {
      mHandler.post(() -> event.accept(listener));
    }
  }

  public interface SnapshotListener {
    void onSnapShot(Bitmap bitmap, int width, int height);
  }
}
