/*
 * Passes the Xiaohongshu SDK's video share report to the wrapped callback as true on success or
 * false on error, each as a success Result, then removes itself as the SDK's share listener.
 */
package app.share

import android.util.Log
import com.xingin.xhssharesdk.callback.XhsShareCallback
import com.xingin.xhssharesdk.core.XhsShareSdk

class VideoShareCallback(
    private val callback: (Result<Boolean>) -> Unit,
) : XhsShareCallback {
    override fun onSuccess(scene: String?) {
        Log.i("XHSShareVideo", "视频分享成功：$scene")
        callback(Result.success(true))
        // The listener is cleared only after the wrapped callback has run.
        XhsShareSdk.setShareCallback(null)
    }

    override fun onError(scene: String, errorCode: Int, errorMessage: String, e: Throwable?) {
        Log.e("XHSShareVideo", "视频分享失败：scene: $scene, errorCode: $errorCode, errorMessage: $errorMessage", e)
        callback(Result.success(false))
        XhsShareSdk.setShareCallback(null)
    }
}
