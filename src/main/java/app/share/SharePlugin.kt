/*
 * Connects Flutter to native sharing through two channels: a method channel named "share" that
 * answers only the install check, and the ShareHostApi channel served by a ShareHostApiImpl.
 * Attaching to the engine builds and initializes that implementation with the application context,
 * which starts its SDK registration, and only then registers it. Detaching from the engine removes
 * both handlers.
 */
package app.share

import android.app.Activity
import android.content.Context
import com.xingin.xhssharesdk.XhsShareSdkTools
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** SharePlugin */
class SharePlugin :
    FlutterPlugin,
    MethodCallHandler,
    ActivityAware {
    // The MethodChannel that will handle communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Application context, used by the install check in onMethodCall.
     */
    private lateinit var appContext: Context
    /**
     * Set on activity attach and cleared on detach.
     */
    private var activity: Activity? = null
    private lateinit var shareHostApi: ShareHostApiImpl

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onAttachedToEngine(
        flutterPluginBinding: FlutterPluginBinding,
    ) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "share")
        channel.setMethodCallHandler(this)
        appContext = flutterPluginBinding.applicationContext

        // 初始化原有的平台通道
        shareHostApi = ShareHostApiImpl()
        // init runs before setUp, so the host API has its context before any share call can reach
        // it.
        shareHostApi.init(appContext)
        ShareHostApi.HostApiSetup.setUp(flutterPluginBinding.binaryMessenger, shareHostApi)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Empty, so activity keeps its earlier value across a configuration change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onDetachedFromEngine(
        binding: FlutterPluginBinding,
    ) {
        channel.setMethodCallHandler(null)
        // Passing null unregisters the host API handlers on this messenger.
        ShareHostApi.HostApiSetup.setUp(binding.binaryMessenger, null)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: Result,
    ) {
        // Any other method name gets notImplemented.
        if (call.method == "isXHSAppInstalled") {
            val isInstalled = XhsShareSdkTools.isXhsInstalled(appContext)
            result.success(isInstalled)
        } else {
            result.notImplemented()
        }
    }
}
