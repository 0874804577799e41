/*
 * Exercises the video engine bridge end to end through Host. Before each test, player 1 is created
 * on the global channel; tests then send calls on the per-player channel, which is CHANNEL plus an
 * underscore and the player's hashCode. They check replies, events on the matching event channel,
 * calls back to Dart and lines logged by the engine. All of these are read back from host.lines by
 * prefix: reply picks player 1's last answer to a method, and heard collects the rest. Timing
 * comes from wait lines in the script, so expected positions follow from those waits.
 */
package com.bytedance.ve.vodflutter.vod_player_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.example.Host;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTVideoEngineBridgeTest {
  private static final String CHANNEL = "com.vevideoengine.ttvideoengine.methodchannel";
  /**
   * An event line is this prefix, the player's hashCode and a space, then the event map.
   */
  private static final String EVENTS = "event com.vevideoengine.ttvideoengine.eventChannel_";
  /**
   * A line that creates the platform view with the given id and isSurfaceView flag, as
   * FlutterVideoViewFactory would receive it.
   */
  private static final String VIEW = "{'view':'com.vevideoengine.ttvideoengine.videoview','id':%d,'params':{'isSurfaceView':%b}}";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  @Rule public TestName name = new TestName();
  private Host host;
  /** This test's own vid: pre-render engines outlive a test. */
  private String vid;

  @Before
  public void createPlayer() throws Exception {
    host = new Host(false);
    vid = name.getMethodName();
    // Every test starts with the same plain player: hashCode 1, which becomes the channel suffix,
    // no pre-created engine and no DRM.
    run(global("createPlayer", "{'hashCode':1,'vid':'" + vid + "','preCreated':false,'useDrm':false}"));
  }

  private void run(String... lines) throws Exception {
    for (String line : lines) {
      host.run(line);
    }
  }

  private static String global(String method, String args) {
    return "{'channel':'" + CHANNEL + "','method':'" + method + "','args':" + args + "}";
  }

  private static String call(int player, String method, String args) {
    // For example, call(2, ...) targets the channel ending in _2, the player created with hashCode
    // 2.
    return "{'channel':'" + CHANNEL + "_" + player + "','method':'" + method + "','args':" + args + "}";
  }

  private static String call(String method, String args) {
    return call(1, method, args);
  }

  /** The last reply of player 1 to this method. */
  private String reply(String method) {
    String prefix = CHANNEL + "_1 " + method + " -> ";
    String reply = null;
    for (String line : host.lines) {
      // Keeps overwriting, so the last matching reply wins; returns null if player 1 never
      // answered that method.
      reply = line.startsWith(prefix) ? line.substring(prefix.length()) : reply;
    }
    return reply;
  }

  /** What reached Dart from player 1 other than replies: events, calls and the engine's log. */
  private List<String> heard() {
    List<String> heard = new ArrayList<>();
    for (String line : host.lines) {
      if (line.startsWith(EVENTS + "1 ")) {
        // Drops the prefix plus the two characters "1 ", leaving only the event map.
        heard.add(line.substring(EVENTS.length() + 2));
      } else if (line.startsWith("call " + CHANNEL + "_1 ")) {
        // Drops "call " (5 characters), the channel name and "_1 " (3 characters):
        // CHANNEL.length() + 8 in all.
        heard.add(line.substring(CHANNEL.length() + 8));
      } else if (line.startsWith("engine ")) {
        // Engine log lines are kept whole and are not filtered by player, so tests with several
        // players can see lines from any of them here.
        heard.add(line);
      }
    }
    return heard;
  }

  private String file(String name, String text) throws Exception {
    File file = tmp.newFile(name);
    Files.write(file.toPath(), text.getBytes());
    return file.getPath();
  }

  private String urlSource() throws Exception {
    // The file holds ten bytes, which the first test expects back as cacheSize=10 under the cache
    // key clip.
    return call("setUrlSource", "{'url':'" + file("clip.mp4", "0123456789") + "','cacheKey':'clip'}");
  }

  @Test
  public void playsAUrlSourceAndReportsIt() throws Exception {
    run(urlSource(), call("play", "null"), "{'wait':1500}", call("getCurrentPlaybackTime", "null"),
        call("getDuration", "null"), call("getPlayableDuration", "null"), call("getPlaybackState", "null"));
    // Expected order: loading, prepared, first frame, loaded, the cache report, then playing.
    assertEquals(List.of("{event=\"loadStateDidChanged\", loadState=2}", "{event=\"onPrepared\"}",
        "{event=\"readyToDisplay\"}", "{event=\"loadStateDidChanged\", loadState=1}",
        "{cacheSize=10, event=\"onMediaCacheChange\", key=\"clip\"}",
        "{event=\"playbackStateDidChanged\", playbackState=1}"), heard());
    assertEquals("1500.0", reply("getCurrentPlaybackTime"));
    assertEquals("60000.0", reply("getDuration"));
    assertEquals("60000.0", reply("getPlayableDuration"));
    assertEquals("1", reply("getPlaybackState"));
  }

  @Test
  public void playbackFollowsItsSettings() throws Exception {
    run(call("setVideoModelSource", "{'videoModel':'{\"duration\":2000,\"width\":32,\"height\":18}'}"),
        call("setStartTime", "1.9"), call("setPlaybackSpeed", "2.0"), call("play", "null"), "{'wait':250}",
        call("getCurrentPlaybackTime", "null"), call("pause", "null"), "{'wait':500}", call("getPlaybackState", "null"));
    assertEquals("1500.0", reply("getCurrentPlaybackTime"));
    assertEquals("2", reply("getPlaybackState"));
    // With looping on, playback runs past the 2000 ms end without finishing; once looping is off,
    // the next end stops at 2000 with state 0, and exactly one didFinish is sent, as the last
    // event.
    run(call("setLooping", "true"), call("getIsLooping", "null"), call("play", "null"), "{'wait':1000}",
        call("setLooping", "false"), "{'wait':1000}", call("getPlaybackState", "null"), call("getCurrentPlaybackTime", "null"));
    assertEquals("true", reply("getIsLooping"));
    assertEquals("0", reply("getPlaybackState"));
    assertEquals("2000.0", reply("getCurrentPlaybackTime"));
    List<String> heard = heard();
    assertEquals("{event=\"didFinish\"}", heard.get(heard.size() - 1));
    assertEquals(1, heard.stream().filter(e -> e.contains("didFinish")).count());
  }

  @Test
  public void sourcesThatFailEndInDidFinishWithAnError() throws Exception {
    // Both sources fail only at play, one with a missing file and one with an empty auth token,
    // and each failure is reported solely as a didFinish event carrying a code and message.
    run(call("setUrlSource", "{'url':'/no/such.mp4'}"), call("play", "null"),
        call("setVidSource", "{'vid':'x','playAuthToken':''}"), call("play", "null"));
    assertEquals(List.of("{error={code=-100, msg=\"can't open \\/no\\/such.mp4\"}, event=\"didFinish\"}",
        "{error={code=-101, msg=\"empty play auth token for vid x\"}, event=\"didFinish\"}"), heard());
  }

  @Test
  public void vidSourceIsFetchedWithItsDrmToken() throws Exception {
    // Player 2 is created with useDrm true; the drmLicenseAuthToken from the source map must reach
    // the engine's log, and the fetch must send fetchedVideoModel on player 2's event channel.
    run(global("createPlayer", "{'hashCode':2,'vid':'d','preCreated':false,'useDrm':true}"),
        call(2, "setVidSource", "{'vid':'" + vid + "','playAuthToken':'t','drmLicenseAuthToken':'drm'}"),
        call(2, "getIntOption", "670"), call(2, "play", "null"));
    assertTrue(host.lines.contains("engine drmLicenseAuthToken=drm"));
    assertTrue(host.lines.contains(CHANNEL + "_2 getIntOption -> 0"));
    assertTrue(host.lines.contains(EVENTS + "2 {event=\"fetchedVideoModel\"}"));
  }

  @Test
  public void seeksReportTheirSerialNumber() throws Exception {
    // The seek time 5000.7 comes back as 5000.0, and both seek events carry serial number 7 so
    // that Dart can match them to the request.
    run(urlSource(), call("setCurrentPlaybackTime", "{'time':5000.7,'seekSerialNo':7}"),
        call("getCurrentPlaybackTime", "null"));
    assertEquals(List.of("seekCompleted {seekSerialNo=7, success=true}", "seekRenderCompleted {seekSerialNo=7}"), heard());
    assertEquals("5000.0", reply("getCurrentPlaybackTime"));
  }

  @Test
  public void optionsAreKeptByType() throws Exception {
    // Each value is read back with the getter of its own type; the test expects getLongOption to
    // answer 0 for the value past int range, and the untyped getOption to answer null even for key
    // 11.
    run(call("setOption", "{'key':11,'value':3}"), call("setOption", "{'key':12,'value':'s'}"),
        call("setOption", "{'key':13,'value':0.5}"), call("setOption", "{'key':14,'value':5000000000}"),
        call("getIntOption", "11"), call("getStringOption", "12"), call("getDoubleOption", "13"),
        call("getLongOption", "14"), call("getOption", "11"), call("getHardwareDecode", "null"),
        call("setHardwareDecode", "true"), call("getIntOption", "7"));
    assertTrue(host.lines.contains(CHANNEL + "_1 getIntOption -> 3"));
    assertEquals("\"s\"", reply("getStringOption"));
    assertEquals("0.5", reply("getDoubleOption"));
    assertEquals("0", reply("getLongOption"));
    assertEquals("null", reply("getOption"));
    assertEquals("false", reply("getHardwareDecode"));
    // The hardware decode flag reads true only after setHardwareDecode(true); switching smooth
    // switch on and then off is expected to leave option 258 at 1.
    run(call("getHardwareDecode", "null"), call("setSmoothSwitchEnable", "true"), call("setSmoothSwitchEnable", "false"),
        call("getIntOption", "258"));
    assertEquals("true", reply("getHardwareDecode"));
    assertEquals("1", reply("getIntOption"));
  }

  @Test
  public void volumeFollowsItsMode() throws Exception {
    run(call("setNormalizedVolume", "0.4"), call("getNormalizedVolume", "null"),
        call("setVolume", "{'left':0.5,'right':0.5}"), call("getVolume", "null"));
    // Only the first three characters are compared, because the normalized volume comes back as a
    // double that need not print as exactly 0.4.
    assertEquals("0.4", reply("getNormalizedVolume").substring(0, 3));
    assertEquals("{left=0.5, right=0.5}", reply("getVolume"));
    run(call("setTrackVolumeEnabled", "true"), call("setVolume", "{'left':0.2,'right':0.6}"),
        call("getVolume", "null"), call("getNormalizedVolume", "null"), call("getIntOption", "415"));
    // With track volume on, left and right pass through float, so 0.2 comes back as
    // 0.20000000298023224 and 0.6 as 0.6000000238418579, while the normalized volume reads 0.2.
    assertEquals("{left=0.20000000298023224, right=0.6000000238418579}", reply("getVolume"));
    assertEquals("0.2", reply("getNormalizedVolume"));
    assertEquals("1", reply("getIntOption"));
    assertTrue(host.lines.contains("engine volume=3.0/9.0"));
    run(call("setNormalizedVolume", "0.5"));
    assertTrue(host.lines.contains("engine volume=7.5/7.5"));
  }

  @Test
  public void resolutionsAreDartInts() throws Exception {
    // Resolution names in the model map to their enum ordinals, here High to 1 and FourK to 4.
    // configResolution 4 selects FourK, while 0 is not offered by the model and leaves 4 current.
    run(call("setVideoModelSource", "{'videoModel':'{\"resolutions\":[\"High\",\"FourK\"]}'}"),
        call("getSupportedResolutionTypes", "null"), call("configResolution", "4"), call("getCurrentResolution", "null"));
    assertEquals("[1, 4]", reply("getSupportedResolutionTypes"));
    assertEquals("4", reply("getCurrentResolution"));
    run(call("configResolution", "0"), call("getCurrentResolution", "null"));
    assertEquals("4", reply("getCurrentResolution"));
  }

  @Test
  public void hlsChoicesAreAskedFromDart() throws Exception {
    // A master playlist with one audio rendition and two variants: bandwidth 800 at 64x36 and
    // bandwidth 2400 at 192x108.
    String playlist = file("master.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"en\",URI=\"en.m3u8\"\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=800,RESOLUTION=64x36\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2400,RESOLUTION=192x108\nhigh.m3u8\n");
    // The answer lines set what Dart returns when asked: 2400 for the variant and 0 for the
    // rendition.
    run("{'answer':'selectHlsVideoStream','value':2400}", "{'answer':'selectHlsRendition','value':0}",
        call("setUrlSource", "{'url':'" + playlist + "'}"), call("play", "null"), call("getVideoWidth", "null"),
        call("switchHlsVideoBitrate", "800"), call("getVideoHeight", "null"));
    List<String> heard = heard();
    // Index 1 of heard is the getHlsStreamInfos call carrying the playlist as JSON, with the 800
    // variant listed first.
    assertTrue(heard.get(1), heard.get(1).startsWith("getHlsStreamInfos \"{\\\"variants\\\":[{\\\"bandwidth\\\":800,"));
    // Dart is asked for a variant and then for a rendition with a count of 1, and the engine
    // switches to the chosen 2400. So the first width is 192; switching to 800 then gives height
    // 36.
    assertEquals(List.of("selectHlsVideoStream null", "selectHlsRendition 1", "switchHlsBitrate 2400"), heard.subList(2, 5));
    assertEquals("192", reply("getVideoWidth"));
    assertEquals("switchHlsBitrate 800", heard.get(heard.size() - 1));
    assertEquals("36", reply("getVideoHeight"));
  }

  @Test
  public void subtitlesAreFetchedSelectedLoadedAndShown() throws Exception {
    String srt = file("en.srt", "1\n00:00:00,100 --> 00:00:00,900\nHello\n\n2\n00:00:01,000 --> 00:00:01,400\nBye\n");
    // Only id 3 exists, so selecting 4 fails with success 0 before selecting 3 succeeds.
    run(urlSource(), call("setSubtitles", "'{\"list\":[{\"id\":3,\"url\":\"" + srt + "\"}]}'"),
        call("setSelectedSubtitle", "4"), call("setSelectedSubtitle", "3"), call("setSubtitleEnabled", "true"),
        call("play", "null"), "{'wait':600}", call("setSubtitleShow", "false"), "{'wait':1000}");
    List<String> heard = heard();
    heard.removeIf(e -> !e.contains("Subtitle"));
    // Only the first cue shows: Hello runs from 100 to 900 ms, giving pts 100 and duration 800,
    // and hiding subtitles at about 600 ms means Bye at 1000 ms never appears. Slashes in the path
    // are escaped because the list arrives as JSON text.
    assertEquals(List.of("{event=\"onSubtitlesFetched\", subtitleInfo=\"[{\\\"id\\\":3,\\\"url\\\":\\\"" + srt.replace("/", "\\\\\\/") + "\\\"}]\"}",
        "{event=\"onSubtitleSelected\", subtitleId=4, success=0}", "{event=\"onSubtitleSelected\", subtitleId=3, success=1}",
        "{event=\"onSubtitleFileLoadResult\", success=1}",
        "{content=\"Hello\", duration=800, event=\"onSubtitleShow\", pts=100}"), heard);
  }

  @Test
  public void superResolutionAnswersFromItsConfig() throws Exception {
    // Before any init config, super resolution reports itself unsupported.
    run(call("getIsSupportSuperResolution", "null"), call("getIsUseSuperResolutionPlayback", "null"));
    assertEquals("false", reply("getIsSupportSuperResolution"));
    run(call("setSuperResolutionInitConfig", "{'autoStart':false,'asynInit':true,'scaleType':3,'algorithm':-1}"),
        call("getIsSupportSuperResolution", "null"), call("getIsUseSuperResolutionPlayback", "null"));
    // After the config, support reads true while use stays false until it is enabled.
    assertEquals("true", reply("getIsSupportSuperResolution"));
    assertEquals("false", reply("getIsUseSuperResolutionPlayback"));
    assertTrue(host.lines.stream().anyMatch(l -> l.matches("engine srInitConfig=5 .*vodbmf 1")));
    // The method is sent under the name setSuperReoslutionEnabled, exactly as spelled; afterwards
    // playback reports super resolution in use.
    run(call("setSuperReoslutionEnabled", "true"), call("getIsUseSuperResolutionPlayback", "null"));
    assertEquals("true", reply("getIsUseSuperResolutionPlayback"));
  }

  @Test
  public void settingsReachTheEngine() throws Exception {
    run(call("setMuted", "true"), call("setRadioMode", "true"), call("setRotation", "90"), call("setMirrorHorizontal", "true"),
        call("setMirrorVertical", "false"), call("setTag", "'t'"), call("setSubTag", "'s'"), call("setSubtitleAuthToken", "'a'"),
        call("setCustomHeader", "{'key':'k','value':'v'}"));
    // Each setter is expected to produce exactly one engine line, in call order.
    assertEquals(List.of("engine mute=true", "engine radioMode=true", "engine rotation=90", "engine mirrorHorizontal=true",
        "engine mirrorVertical=false", "engine tag=t", "engine subTag=s", "engine subAuthToken=a", "engine header k=v"), heard());
  }

  @Test
  public void viewsTakeTheOutputAndScaling() throws Exception {
    // The expected engine lines show that each attach sends a null surface and the current display
    // mode, and that a scaling change on an attached view adds forceDraw. Id 99 names no view and
    // gets the reply null.
    run(String.format(VIEW, 21, true), String.format(VIEW, 22, false), call("setScalingMode", "3"),
        call("setPlayerContainerView", "21"), call("setScalingMode", "2"), call("setPlayerContainerView", "22"),
        call("setScalingMode", "1"), call("setPlayerContainerView", "99"), call("setScalingMode", "3"));
    assertEquals(List.of("engine surface=null", "engine displayMode=1", "engine displayMode=2", "engine forceDraw",
        "engine surface=null", "engine displayMode=2", "engine displayMode=0", "engine forceDraw"), heard());
    assertEquals("null", reply("setPlayerContainerView"));
  }

  @Test
  public void snapshotWritesAPng() throws Exception {
    String path = tmp.getRoot() + "/shot.png";
    run(String.format(VIEW, 23, true), call("setVideoModelSource", "{'videoModel':'{\"width\":32,\"height\":18}'}"),
        call("setPlayerContainerView", "23"), call("snapshot", "'" + path + "'"));
    assertTrue(heard().toString(), heard().contains("snapshotCompletion {filePath=\"" + path.replace("/", "\\/") + "\", success=true}"));
    byte[] png = Files.readAllBytes(new File(path).toPath());
    // A PNG file begins with one signature byte followed by the letters PNG, so bytes 1 to 3 are
    // checked.
    assertEquals("PNG", new String(png, 1, 3));
  }

  @Test
  public void pictureInPictureIsAFloatingWindow() throws Exception {
    // Starting picture-in-picture before play, and again after play but without overlay
    // permission, is expected to answer false and report error code 2 with the missing-permission
    // reason.
    run(String.format(VIEW, 24, false), call("setPlayerContainerView", "24"), urlSource(), call("isPictureInPictureSupported", "null"),
        call("startPictureInPicture", "null"), call("play", "null"), call("startPictureInPicture", "null"));
    assertEquals("true", reply("isPictureInPictureSupported"));
    assertEquals("false", reply("startPictureInPicture"));
    assertTrue(heard().contains("{errCode=2, event=\"onPictureInPictureError\", extraData={reason=\"overlay permission not granted\"}}"));
    // Once the overlay line grants permission, starting succeeds and a second window appears;
    // stopping removes it again.
    run("{'overlay':true}", call("startPictureInPicture", "null"), call("isPictureInPictureStarted", "null"));
    assertEquals("true", reply("startPictureInPicture"));
    assertEquals("true", reply("isPictureInPictureStarted"));
    assertTrue(host.lines.contains("windows 2"));
    run(call("stopPictureInPicture", "null"), call("isPictureInPictureStarted", "null"));
    assertEquals("false", reply("isPictureInPictureStarted"));
    assertEquals(List.of("{event=\"onStartPictureInPicture\"}", "{event=\"onStopPictureInPicture\"}"),
        heard().stream().filter(e -> e.contains("PictureInPicture\"")).toList());
    // The second-to-last line is checked because the reply to isPictureInPictureStarted comes
    // after it.
    assertEquals("windows 1", host.lines.get(host.lines.size() - 2));
  }

  @Test
  public void pictureInPictureFollowsTheAppToTheBackground() throws Exception {
    run(String.format(VIEW, 25, true), call("setPlayerContainerView", "25"), urlSource(), call("play", "null"),
        "{'overlay':true}", call("enableAutoBackgroundPictureInPicture", "true"), "{'background':true}");
    assertEquals("windows 2", host.lines.get(host.lines.size() - 1));
    run(call("isPictureInPictureStarted", "null"), "{'background':false}", call("isPictureInPictureStarted", "null"));
    assertEquals("false", reply("isPictureInPictureStarted"));
    assertTrue(host.lines.contains(CHANNEL + "_1 isPictureInPictureStarted -> true"));
    // The global closePictureInPictureWindow closes a window opened by startPictureInPicture,
    // leaving one window.
    run(call("startPictureInPicture", "null"), global("closePictureInPictureWindow", "null"));
    assertEquals("windows 1", host.lines.get(host.lines.size() - 1));
  }

  @Test
  public void overlayPermissionIsAskedWhenMissing() throws Exception {
    // Without permission, the request replies null and launches the overlay settings intent for
    // this package; once permission is granted, the same request only replies null.
    run(global("requestOverlayPermission", "null"), "{'overlay':true}", global("requestOverlayPermission", "null"));
    // The first line is createPlayer's reply from @Before; its value is taken from the log because
    // the test does not fix it.
    assertEquals(List.of(CHANNEL + " createPlayer -> " + host.lines.get(0).split(" -> ")[1],
        CHANNEL + " requestOverlayPermission -> null",
        "intent package:org.robolectric.default#Intent;action=android.settings.action.MANAGE_OVERLAY_PERMISSION;launchFlags=0x10000000;end",
        CHANNEL + " requestOverlayPermission -> null"), host.lines);
  }

  @Test
  public void playersHaveTheirOwnChannelsUntilClosed() throws Exception {
    // Player 2 keeps working after player 1 closes: player 1's later play answers notImplemented
    // and it hears nothing, while player 2's failure event and state still reach Dart.
    run(global("createPlayer", "{'hashCode':2,'vid':null,'preCreated':false,'useDrm':false}"),
        call(2, "setUrlSource", "{'url':'/no/file.mp4'}"), call(2, "play", "null"), urlSource(),
        call("closeAsync", "null"), call("play", "null"), call(2, "getPlaybackState", "null"));
    assertEquals("notImplemented", reply("play"));
    assertTrue(heard().isEmpty());
    assertTrue(host.lines.contains(EVENTS + "2 {error={code=-100, msg=\"can't open \\/no\\/file.mp4\"}, event=\"didFinish\"}"));
    assertTrue(host.lines.contains(CHANNEL + "_2 getPlaybackState -> 0"));
  }

  @Test
  public void preRenderedEngineIsReusedAndReplayed() throws Exception {
    // Player 2 pre-creates an engine for the -pre vid, and player 3 is created with the same vid;
    // preRenderFirstFrame on view 26 returns that vid, or null for a vid with no pre-created
    // engine.
    run(global("createPlayer", "{'hashCode':2,'vid':'" + vid + "-pre','preCreated':true,'useDrm':false}"),
        call(2, "setUrlSource", "{'url':'" + file("pre.mp4", "x") + "','vid':'" + vid + "-pre'}"),
        String.format(VIEW, 26, false),
        global("createPlayer", "{'hashCode':3,'vid':'" + vid + "-pre','preCreated':false,'useDrm':false}"),
        global("preRenderFirstFrame", "{'viewId':26,'vid':'" + vid + "-pre','displayMode':2}"),
        global("preRenderFirstFrame", "{'viewId':26,'vid':'other','displayMode':2}"),
        call(3, "isPreRender", "null"), call(2, "isPreRender", "null"), call(3, "play", "null"));
    // The createPlayer replies in order are players 1, 2 and 3: player 1's engine differs from
    // player 2's, and player 3 gets player 2's engine.
    List<String> engines = host.lines.stream().filter(l -> l.startsWith(CHANNEL + " createPlayer")).toList();
    assertFalse(engines.get(0).equals(engines.get(1)));
    assertEquals(engines.get(1), engines.get(2));
    assertTrue(host.lines.contains(CHANNEL + " preRenderFirstFrame -> \"" + vid + "-pre\""));
    assertTrue(host.lines.contains(CHANNEL + " preRenderFirstFrame -> null"));
    assertTrue(host.lines.contains(CHANNEL + "_3 isPreRender -> true"));
    // Player 2's channel answers notImplemented, while player 3 reports a pre-render.
    assertTrue(host.lines.contains(CHANNEL + "_2 isPreRender -> notImplemented"));
    List<String> events = host.lines.stream().filter(l -> l.startsWith(EVENTS)).toList();
    // All events arrive on player 3's channel, none on player 2's, in the order a played source
    // produces them, ending with the playing state.
    assertEquals(List.of(EVENTS + "3 {event=\"loadStateDidChanged\", loadState=2}", EVENTS + "3 {event=\"onPrepared\"}",
        EVENTS + "3 {event=\"readyToDisplay\"}", EVENTS + "3 {event=\"loadStateDidChanged\", loadState=1}",
        EVENTS + "3 {event=\"playbackStateDidChanged\", playbackState=1}"), events);
  }
}
