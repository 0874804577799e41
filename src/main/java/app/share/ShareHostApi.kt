package app.share

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec

/** 分享数据：Dart 以字段列表 [title, desc, imageUrl, videoUrl] 传来 */
data class ShareData(
    val title: String?,
    val desc: String?,
    val imageUrl: String,
    val videoUrl: String,
) {
    companion object {
        fun fromList(list: List<Any?>): ShareData =
            ShareData(list[0] as String?, list[1] as String?, list[2] as String, list[3] as String)
    }
}

/** Pigeon-style host API: Dart calls each method on its own message channel. */
interface ShareHostApi {
    fun shareImage(shareData: ShareData, callback: (Result<Boolean>) -> Unit)

    fun shareVideo(shareData: ShareData, callback: (Result<Boolean>) -> Unit)

    object HostApiSetup {
        /**
         * Registers "dev.flutter.pigeon.ShareHostApi.<method>" for each method. The message is the
         * list of arguments, the reply [result], or [code, message, details] for a failure.
         */
        fun setUp(binaryMessenger: BinaryMessenger, api: ShareHostApi?) {
            register(binaryMessenger, "shareImage", api?.let { it::shareImage })
            register(binaryMessenger, "shareVideo", api?.let { it::shareVideo })
        }

        private fun register(
            binaryMessenger: BinaryMessenger,
            method: String,
            share: ((ShareData, (Result<Boolean>) -> Unit) -> Unit)?,
        ) {
            val channel = BasicMessageChannel<Any?>(
                binaryMessenger, "dev.flutter.pigeon.ShareHostApi.$method", StandardMessageCodec.INSTANCE
            )
            channel.setMessageHandler(share?.let {
                BasicMessageChannel.MessageHandler { message, reply ->
                    try {
                        val args = message as List<*>
                        it(ShareData.fromList(args[0] as List<Any?>)) { result ->
                            val error = result.exceptionOrNull()
                            reply.reply(if (error == null) listOf(result.getOrNull()) else wrapError(error))
                        }
                    } catch (e: Exception) {
                        reply.reply(wrapError(e))
                    }
                }
            })
        }

        private fun wrapError(error: Throwable): List<Any?> = listOf(error.javaClass.simpleName, error.toString(), null)
    }
}
