// Stand-in for TTVideoEngine (not served here): the variants and renditions of an HLS master
// playlist, read from a local .m3u8 file.
package com.ss.ttvideoengine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TTVideoEngineMasterPlaylist {
  private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z-]+)=(\"[^\"]*\"|[^,]*)");
  public final List<Variant> variants = new ArrayList<>();
  public final List<Rendition> renditions = new ArrayList<>();

  /** The master playlist in this file, or null when it holds no variant. */
  static TTVideoEngineMasterPlaylist read(File file) throws IOException {
    TTVideoEngineMasterPlaylist playlist = new TTVideoEngineMasterPlaylist();
    List<String> lines = Files.readAllLines(file.toPath());
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i).trim();
      if (line.startsWith("#EXT-X-STREAM-INF:") && i + 1 < lines.size()) {
        Variant variant = new Variant();
        variant.bandwidth = Integer.parseInt(attribute(line, "BANDWIDTH", "0"));
        variant.resolution = attribute(line, "RESOLUTION", null);
        variant.uri = lines.get(++i).trim();
        playlist.variants.add(variant);
      } else if (line.startsWith("#EXT-X-MEDIA:")) {
        Rendition rendition = new Rendition();
        rendition.id = playlist.renditions.size();
        rendition.type = attribute(line, "TYPE", null);
        rendition.groupId = attribute(line, "GROUP-ID", null);
        rendition.name = attribute(line, "NAME", null);
        rendition.language = attribute(line, "LANGUAGE", null);
        rendition.uri = attribute(line, "URI", null);
        playlist.renditions.add(rendition);
      }
    }
    return playlist.variants.isEmpty() ? null : playlist;
  }

  private static String attribute(String line, String name, String otherwise) {
    Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
    while (matcher.find()) {
      if (matcher.group(1).equals(name)) {
        return matcher.group(2).replace("\"", "");
      }
    }
    return otherwise;
  }

  Variant variant(int bandwidth) {
    for (Variant variant : variants) {
      if (variant.bandwidth == bandwidth) {
        return variant;
      }
    }
    return null;
  }

  public static class Variant {
    public int bandwidth;
    public String resolution;
    public String uri;
  }

  public static class Rendition {
    public int id;
    public String type;
    public String groupId;
    public String name;
    public String language;
    public String uri;
  }
}
