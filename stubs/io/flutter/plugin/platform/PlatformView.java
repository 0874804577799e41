// Stand-in for Flutter's PlatformView: an Android view that Flutter shows as a widget.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
  View getView();

  void dispose();
}
