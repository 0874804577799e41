package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import app.share.SharePlugin;
import com.bytedance.ve.vodflutter.vod_player_flutter.VodPlayerFlutterPlugin;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformViewRegistryImpl;
import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import mediapipe.facedetector.MediapipeFaceDetectorPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * The Flutter engine's part, under Robolectric: one binding, the plugins attached to it on the first
 * call, and the Dart side played from script lines (one JSON object each). Every reply, error,
 * notImplemented, event, call to Dart, started Intent, change in the number of windows and line of the
 * video engine stand-in's log is logged.
 */
public final class Host {
  public final List<String> lines = new ArrayList<>();
  public final Context context = RuntimeEnvironment.getApplication();
  private final DartMessenger messenger = new DartMessenger();
  private final PlatformViewRegistryImpl views = new PlatformViewRegistryImpl();
  private final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
  private final Map<String, Object> answers = new HashMap<>();
  private final Set<String> dartChannels = new HashSet<>();
  private final boolean print;
  private FlutterPluginBinding binding;
  private int windows;
  private int engineLogged;

  public Host(boolean print) throws Exception {
    this.print = print;
    // as on a device, data that is no image decodes to no bitmap
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    context.getAssets().addAssetPath(new File(Host.class.getResource("/app-assets.zip").toURI()).getPath());
    windows = windowCount();
  }

  /** Plays one script line, then runs the main looper until posted work is done. */
  public void run(String line) throws Exception {
    JSONObject json = new JSONObject(line);
    if (json.has("metaData")) {
      Bundle metaData = new Bundle();
      JSONObject values = json.getJSONObject("metaData");
      for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
        String key = keys.next();
        metaData.putString(key, values.getString(key));
      }
      shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
          .applicationInfo.metaData = metaData;
    } else if (json.has("install")) {
      install(json.getString("install"));
    } else if (json.has("answer")) {
      answers.put(json.getString("answer"), value(json.opt("value")));
    } else if (json.has("overlay")) {
      ShadowSettings.setCanDrawOverlays(json.getBoolean("overlay"));
    } else if (json.has("background")) {
      if (json.getBoolean("background")) {
        activity.pause().stop();
      } else {
        activity.restart().resume();
      }
    } else if (json.has("wait")) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(json.getLong("wait")));
    } else {
      attach();
      if (json.has("view")) {
        views.getFactory(json.getString("view")).create(context, json.getInt("id"), value(json.opt("params")));
      } else if (json.has("message")) {
        String name = json.getString("message");
        new BasicMessageChannel<Object>(messenger.peer, name, StandardMessageCodec.INSTANCE)
            .send(value(json.opt("args")), reply -> log(name + " -> " + show(reply)));
      } else {
        call(json.getString("channel"), json.getString("method"), value(json.opt("args")));
      }
    }
    settle();
  }

  /** Attaches the plugins, and lets the main looper run what they posted before Dart's first call. */
  private void attach() throws InterruptedException {
    if (binding != null) {
      return;
    }
    binding = new FlutterPluginBinding(context, messenger, views);
    for (FlutterPlugin plugin : new FlutterPlugin[] {new SharePlugin(), new MediapipeFaceDetectorPlugin(), new VodPlayerFlutterPlugin()}) {
      plugin.onAttachedToEngine(binding);
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activity::get);
      }
    }
    settle();
  }

  /** The app as the device holds it: a package with one activity that takes what is sent to it. */
  private void install(String packageName) throws Exception {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    shadowOf(context.getPackageManager()).installPackage(info);
    ComponentName component = new ComponentName(packageName, packageName + ".MainActivity");
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("*/*");
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
  }

  private void call(String channel, String method, Object args) {
    answerOn(channel);
    new MethodChannel(messenger.peer, channel).invokeMethod(method, args, new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        log(channel + " " + method + " -> " + show(result));
        if (method.equals("createPlayer")) {
          // as Dart does for a new player: answer its calls and listen to its events
          Object hashCode = ((Map<?, ?>) args).get("hashCode");
          answerOn("com.vevideoengine.ttvideoengine.methodchannel_" + hashCode);
          listen("com.vevideoengine.ttvideoengine.eventChannel_" + hashCode);
        }
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        log(channel + " " + method + " -> error " + errorCode + ": " + errorMessage);
      }

      @Override
      public void notImplemented() {
        log(channel + " " + method + " -> notImplemented");
      }
    });
  }

  /** Dart's handler for calls that a plugin makes on a channel: logged, answered as the script says. */
  private void answerOn(String channel) {
    if (dartChannels.add(channel)) {
      new MethodChannel(messenger.peer, channel).setMethodCallHandler((call, result) -> {
        log("call " + channel + " " + call.method + " " + show(call.arguments));
        result.success(answers.get(call.method));
      });
    }
  }

  private void listen(String channel) {
    messenger.peer.setMessageHandler(channel, (envelope, reply) -> {
      List<?> event = (List<?>) envelope;
      log("event " + channel + " " + (event == null ? "end"
          : event.size() == 1 ? show(event.get(0)) : "error " + event.get(0) + ": " + event.get(1)));
    });
    new MethodChannel(messenger.peer, channel).invokeMethod("listen", null);
  }

  private void settle() throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    long deadline = System.currentTimeMillis() + 10_000;
    for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < deadline; Thread.sleep(10)) {
      if (!looper.isIdle()) {
        quiet = 0;
        looper.idle();
      } else {
        quiet = busy() ? 0 : quiet + 1;
      }
    }
    for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      log("intent " + intent.toUri(0));
    }
    List<ShadowLog.LogItem> engineLog = ShadowLog.getLogsForTag("TTVideoEngine");
    for (; engineLogged < engineLog.size(); engineLogged++) {
      log("engine " + engineLog.get(engineLogged).msg);
    }
    int now = windowCount();
    if (now != windows) {
      log("windows " + (windows = now));
    }
  }

  /** Whether a thread that the plugins started (no daemon) is at work, such as an engine's or a pool's. */
  private static boolean busy() {
    return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread != Thread.currentThread()
        && !thread.isDaemon() && thread.getState() == Thread.State.RUNNABLE);
  }

  private int windowCount() {
    return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews().size();
  }

  private synchronized void log(String line) {
    lines.add(line);
    if (print) {
      System.out.println(line);
    }
  }

  /** A JSON value as Flutter's standard codec hands it to Android; {"$bytes": path} is a file's bytes. */
  static Object value(Object json) throws Exception {
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      if (object.has("$bytes")) {
        return Files.readAllBytes(Paths.get(object.getString("$bytes")));
      }
      HashMap<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, value(object.get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      ArrayList<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(value(((JSONArray) json).get(i)));
      }
      return list;
    }
    return json == JSONObject.NULL ? null : json;
  }

  static String show(Object value) {
    if (value instanceof String) {
      return JSONObject.quote((String) value);
    }
    if (value instanceof Map) {
      StringJoiner joiner = new StringJoiner(", ", "{", "}");
      new TreeMap<>((Map<?, ?>) value).forEach((key, item) -> joiner.add(key + "=" + show(item)));
      return joiner.toString();
    }
    if (value instanceof List) {
      value = ((List<?>) value).toArray();
    }
    if (value != null && value.getClass().isArray()) {
      StringJoiner joiner = new StringJoiner(", ", "[", "]");
      for (int i = 0; i < Array.getLength(value); i++) {
        joiner.add(show(Array.get(value, i)));
      }
      return joiner.toString();
    }
    return String.valueOf(value);
  }
}
