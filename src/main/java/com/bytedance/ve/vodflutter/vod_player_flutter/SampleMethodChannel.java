package com.bytedance.ve.vodflutter.vod_player_flutter;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;

/**
 * A MethodChannel that may be called from any thread: calls to Dart go out on the main thread, as
 * Flutter requires.
 */
public class SampleMethodChannel {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MethodChannel mChannel;

    public SampleMethodChannel(MethodChannel channel) {
        mChannel = channel;
    }

    public void setMethodCallHandler(MethodChannel.MethodCallHandler handler) {
        mChannel.setMethodCallHandler(handler);
    }

    public void invokeMethod(String method, Object arguments) {
        mMainHandler.post(() -> mChannel.invokeMethod(method, arguments));
    }

    /**
     * Asks Dart on the main thread and waits for its answer. Returns the success value, or null when Dart
     * answers with an error or notImplemented. On the main thread itself it cannot wait, so it returns
     * what Dart answered at once, else null.
     */
    public Object invokeMethodSyncWithResult(String method, Object arguments) {
        Object[] answer = new Object[1];
        CountDownLatch done = new CountDownLatch(1);
        Runnable call = () -> mChannel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                done.countDown();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                done.countDown();
            }

            @Override
            public void notImplemented() {
                done.countDown();
            }
        });
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
            return answer[0];
        }
        mMainHandler.post(call);
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return answer[0];
    }
}
