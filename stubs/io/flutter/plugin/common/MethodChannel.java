// Stand-in for Flutter's MethodChannel over the in-process messenger. A reply travels as Flutter's
// envelope does, without the bytes: [result] for success, [code, message, details] for an error, null
// for notImplemented.
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      try {
        handler.onMethodCall((MethodCall) message, new Result() {
          @Override
          public void success(Object result) {
            reply.reply(Collections.singletonList(result));
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
          }

          @Override
          public void notImplemented() {
            reply.reply(null);
          }
        });
      } catch (RuntimeException e) {
        // Gives null details, unlike Flutter, which puts the exception's stack trace there.
        reply.reply(Arrays.asList("error", e.getMessage(), null));
      }
    });
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
      if (reply == null) {
        callback.notImplemented();
      } else if (((List<?>) reply).size() == 1) {
        callback.success(((List<?>) reply).get(0));
      } else {
        List<?> error = (List<?>) reply;
        callback.error((String) error.get(0), (String) error.get(1), error.get(2));
      }
    });
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
