package app.share

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.xingin.xhssharesdk.XhsShareSdkTools
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback
import com.xingin.xhssharesdk.core.XhsShareSdk
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean
import com.xingin.xhssharesdk.model.sharedata.XhsNote
import com.xingin.xhssharesdk.model.sharedata.XhsVideoInfo
import com.xingin.xhssharesdk.model.sharedata.XhsVideoResourceBean

/**
 * 小红书分享宿主 API 实现
 * 处理来自 Flutter 的平台通道请求
 */
class ShareHostApiImpl : ShareHostApi {
    /**
     * Set only from the registration success callback, so it stays false if XHS_APP_ID is missing
     * or registration fails, and every share then reports false.
     */
    private var initialized = false
    private lateinit var appContext: Context

    /** The Flutter callback of the share that still holds the SDK's one share listener. */
    private var pendingCallback: ((Result<Boolean>) -> Unit)? = null

    /**
     * 获取小红书应用的 AppId
     * 
     * 从 AndroidManifest.xml 的 meta-data 中读取 XHS_APP_ID 的值。
     * 默认查找键名为 "XHS_APP_ID"，可以通过 `<meta-data android:name="XHS_APP_ID" android:value="你的AppID">` 进行配置。
     */
    fun getAppId(): String {
        return try {
            val appInfo = appContext.packageManager.getApplicationInfo(
                appContext.packageName, 
                PackageManager.GET_META_DATA
            )
            // A missing meta-data bundle or key yields an empty string, which registerApp treats
            // as not configured.
            appInfo.metaData?.getString("XHS_APP_ID") ?: ""
        } catch (e: Exception) {
            Log.e("ShareHostApiImpl", "Failed to get XHS_APP_ID from meta-data", e)
            ""
        }
    }

    override fun shareImage(shareData: ShareData, callback: (Result<Boolean>) -> Unit) {
        // Not-ready states answer success(false) rather than a failure, so the Dart side receives
        // false instead of an exception.
        if (!initialized) {
            Log.w("ShareHostApiImpl", "SDK not initialized. Call init() first.")
            callback(Result.success(false))
            return
        }

        if (!XhsShareSdkTools.isXhsInstalled(appContext)) {
            Log.w("ShareHostApiImpl", "Xiaohongshu app is not installed")
            callback(Result.success(false))
            return
        }

        postImageNote(shareData, callback)
    }

    override fun shareVideo(shareData: ShareData, callback: (Result<Boolean>) -> Unit) {
        if (!initialized) {
            Log.w("ShareHostApiImpl", "SDK not initialized. Call init() first.")
            callback(Result.success(false))
            return
        }

        if (!XhsShareSdkTools.isXhsInstalled(appContext)) {
            Log.w("ShareHostApiImpl", "Xiaohongshu app is not installed")
            callback(Result.success(false))
            return
        }

        postVideoNote(shareData, callback)
    }

    /**
     * 公开初始化方法（由 Plugin 调用）
     */
    fun init(context: Context) {
        // Only the application context is kept, so this long-lived object never holds on to an
        // Activity.
        appContext = context.applicationContext
        registerApp()
    }

    /**
     * 发布图片笔记
     */
    fun postImageNote(shareData: ShareData, callback: (Result<Boolean>) -> Unit) {
        val imageResources = listOf(XhsImageResourceBean.fromUrl(shareData.imageUrl))
        val xhsNote = XhsNote()

        // 设置笔记标题和内容
        xhsNote.title = shareData.title ?: ""
        xhsNote.content = shareData.desc ?: ""

        // 设置图片
        xhsNote.imageInfo = XhsImageInfo(imageResources)

        // 分享笔记
        // A fresh callback wraps this call's Flutter callback, and it clears itself after its
        // first result. It is set before the share, as the SDK may report during shareNote.
        XhsShareSdk.setShareCallback(ImageShareCallback(awaitResult(callback)))
        XhsShareSdk.shareNote(appContext, xhsNote)
    }

    /**
     * 发布视频笔记
     */
    fun postVideoNote(shareData: ShareData, callback: (Result<Boolean>) -> Unit) {
        // An empty video URL is rejected before any note is built, and the callback still fires
        // exactly once, with false.
        if (shareData.videoUrl.isEmpty()) {
            Log.w("ShareHostApiImpl", "Video URL is empty")
            callback(Result.success(false))
            return
        }

        val videoBean = XhsVideoResourceBean.fromUrl(shareData.videoUrl)
        val xhsNote = XhsNote()

        // A null title or description is sent as an empty string.
        xhsNote.title = shareData.title ?: ""
        xhsNote.content = shareData.desc ?: ""
        xhsNote.videoInfo = XhsVideoInfo(videoBean)

        // 分享笔记
        XhsShareSdk.setShareCallback(VideoShareCallback(awaitResult(callback)))
        XhsShareSdk.shareNote(appContext, xhsNote)
    }

    /**
     * The SDK keeps one share listener, so a share started before the last one reported takes it
     * over, and the earlier Flutter callback answers false rather than never.
     */
    private fun awaitResult(callback: (Result<Boolean>) -> Unit): (Result<Boolean>) -> Unit {
        pendingCallback?.invoke(Result.success(false))
        pendingCallback = callback
        return { result ->
            pendingCallback = null
            callback(result)
        }
    }

    /**
     * 注册方法
     */
    fun registerApp() {
        val appId = getAppId()

        if (appId.isEmpty()) {
            Log.e("ShareHostApiImpl", "XHS_APP_ID not configured in AndroidManifest.xml")
            return
        }

        val config = XhsShareGlobalConfig().apply {
            setEnableLog(true)
            setClearCacheWhenShareComplete(true)
        }

        // Registration completes asynchronously, so a share requested before onSuccess still sees
        // initialized as false.
        XhsShareSdk.registerApp(appContext, appId, config, object : XhsShareRegisterCallback {
            override fun onSuccess() {
                Log.i("XHSInit", "注册成功")
                initialized = true
            }

            override fun onError(errorCode: Int, errorMessage: String, e: Exception?) {
                Log.e("XHSInit", "注册失败：errorCode: $errorCode, errorMessage: $errorMessage", e)
            }
        })
    }
}
