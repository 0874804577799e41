/*
 * Exposes a MediaPipe face detector to Flutter over a method channel, turning each incoming call
 * into a detector setup, a detection on a decoded bitmap, or a release. The engine binding
 * supplies the channel, the application context and the Flutter asset lookup that the rest of the
 * class depends on. "initialize" must succeed before either detect call, because both read the
 * single shared detector field and answer NOT_INITIALIZED while it is null. Each detection is
 * flattened into plain maps and lists of doubles so the channel codec can send it back to Dart.
 */
package mediapipe.facedetector

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import com.google.gson.Gson
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facedetector.FaceDetector
import com.google.mediapipe.tasks.vision.facedetector.FaceDetectorResult
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

class MediapipeFaceDetectorPlugin : FlutterPlugin, MethodCallHandler {

    companion object {
        private const val CHANNEL_NAME = "ns_mediapipe_face_detector"
        private const val TAG = "MediapipeFaceDetector"
        private const val DEFAULT_MODEL_NAME = "blaze_face_short_range.tflite"
        private const val ASSET_MODEL_DIR = "assets/models/"
        private const val PLUGIN_NAME = "ns_mediapipe_face_detector"
    }

    private lateinit var channel: MethodChannel
    private lateinit var applicationContext: Context
    private var flutterAssets: FlutterPlugin.FlutterAssets? = null
    /**
     * Null until initialize succeeds and again after release; it is the only state shared between
     * the setup and detection paths.
     */
    private var faceDetector: FaceDetector? = null
    private val gson = Gson()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
        flutterAssets = flutterPluginBinding.flutterAssets
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        release()
    }

    /**
     * Detect calls reply INVALID_ARGUMENT when the arguments are not a map or the key is missing
     * or of the wrong type, and any unknown method name gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> {
                val args = call.arguments as? Map<String, Any?>
                initialize(args, result)
            }
            "detectFace" -> {
                val args = call.arguments as? Map<String, Any?>
                val imagePath = args?.get("imagePath") as? String
                if (imagePath != null) {
                    detectFromPath(imagePath, result)
                } else {
                    result.error("INVALID_ARGUMENT", "imagePath is required", null)
                }
            }
            "detectFaceFromBytes" -> {
                val args = call.arguments as? Map<String, Any?>
                val imageBytes = args?.get("imageBytes") as? ByteArray
                if (imageBytes != null) {
                    detectFromBytes(imageBytes, result)
                } else {
                    result.error("INVALID_ARGUMENT", "imageBytes is required", null)
                }
            }
            "dispose" -> {
                release()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun initialize(config: Map<String, Any?>?, result: Result) {
        try {
            // Closing any earlier detector first makes a repeated initialize replace it, and means
            // a failure in the later steps leaves the field null instead of holding the old
            // detector.
            release()

            // Accepting any Number lets Dart ints pass too, so 1 becomes 1.0; a missing or
            // non-numeric value falls back to 0.5.
            val confidence = (config?.get("minDetectionConfidence") as? Number)?.toDouble() ?: 0.5
            val customModelPath = config?.get("modelPath") as? String

            // A caller-given path is used as is and skips the asset copy; if resolveModelPath
            // throws, the catch below reports INIT_FAILED.
            val finalModelPath = customModelPath ?: resolveModelPath()

            val modelFile = File(finalModelPath)
            if (!modelFile.exists()) {
                result.error("MODEL_NOT_FOUND", "Model file not found: $finalModelPath", null)
                return
            }

            // The read-only mapping stays valid after the stream and channel are closed by use, so
            // the buffer can outlive this block.
            val modelBuffer: MappedByteBuffer = FileInputStream(modelFile).use { stream ->
                val channel = stream.channel
                channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
            }

            val baseOptions = BaseOptions.builder()
                .setModelAssetBuffer(modelBuffer)
                .build()

            val options = FaceDetector.FaceDetectorOptions.builder()
                .setBaseOptions(baseOptions)
                .setMinDetectionConfidence(confidence.toFloat())
                .setRunningMode(RunningMode.IMAGE)
                .build()

            faceDetector = FaceDetector.createFromOptions(applicationContext, options)
            Log.i(TAG, "Face detector initialized successfully")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize face detector", e)
            result.error("INIT_FAILED", e.message, null)
        }
    }

    private fun detectFromPath(imagePath: String, result: Result) {
        try {
            // Reading the field once into a local gives a stable non-null reference for the rest
            // of the call.
            val detector = faceDetector
            if (detector == null) {
                result.error("NOT_INITIALIZED", "Face detector not initialized", null)
                return
            }

            // decodeFile returns null for a missing or undecodable file, which is reported as
            // INVALID_IMAGE rather than thrown.
            val bitmap = BitmapFactory.decodeFile(imagePath)
            try {
                if (bitmap == null) {
                    result.error("INVALID_IMAGE", "Failed to decode image: $imagePath", null)
                    return
                }

                val mpImage = BitmapImageBuilder(bitmap).build()
                val detectionResult = detector.detect(mpImage)
                result.success(buildResultMap(detectionResult))
            } finally {
                bitmap?.recycle()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to detect face", e)
            result.error("DETECTION_FAILED", e.message, null)
        }
    }

    private fun detectFromBytes(imageBytes: ByteArray, result: Result) {
        try {
            val detector = faceDetector
            if (detector == null) {
                result.error("NOT_INITIALIZED", "Face detector not initialized", null)
                return
            }

            // Decodes the whole array; bytes that are not a supported image format give null and
            // the INVALID_IMAGE reply below.
            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            try {
                if (bitmap == null) {
                    result.error("INVALID_IMAGE", "Failed to decode image bytes", null)
                    return
                }

                val mpImage = BitmapImageBuilder(bitmap).build()
                val detectionResult = detector.detect(mpImage)
                result.success(buildResultMap(detectionResult))
            } finally {
                bitmap?.recycle()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to detect face from bytes", e)
            result.error("DETECTION_FAILED", e.message, null)
        }
    }

    /**
     * Returns {"hasFace", "faces"}, where each face holds a boundingBox of left, top, width and
     * height, a score, and a list of keypoint x/y pairs, all as doubles.
     */
    private fun buildResultMap(detectionResult: FaceDetectorResult): Map<String, Any> {
        val facesList = ArrayList<Map<String, Any>>()

        val detections = detectionResult.detections()
        if (detections != null && detections.size > 0) {
            for (i in 0 until detections.size) {
                val detection = detections[i]
                val boundingBox = detection.boundingBox()

                val keyPoints = ArrayList<Map<String, Any>>()
                val keypointsOptional = detection.keypoints()
                // An absent or empty keypoint list leaves keyPoints empty rather than omitting the
                // key.
                if (keypointsOptional != null && keypointsOptional.isPresent) {
                    val keypointsList = keypointsOptional.get()
                    if (!keypointsList.isEmpty()) {
                        for (kp in keypointsList) {
                            keyPoints.add(mapOf(
                                "x" to kp.x().toDouble(),
                                "y" to kp.y().toDouble()
                            ))
                        }
                    }
                }

                // Only the first category's score is used; with no categories, or if reading them
                // throws, the face still appears with a score of 0.0.
                var score: Number = 0.0
                try {
                    val categories = detection.categories()
                    if (categories != null && categories.size > 0) {
                        score = categories[0].score()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to get score: ${e.message}")
                    score = 0.0
                }

                facesList.add(mapOf(
                    "boundingBox" to mapOf(
                        "left" to boundingBox.left.toDouble(),
                        "top" to boundingBox.top.toDouble(),
                        "width" to boundingBox.width().toDouble(),
                        "height" to boundingBox.height().toDouble()
                    ),
                    "score" to score,
                    "keyPoints" to keyPoints
                ))
            }
        }

        // hasFace is true exactly when at least one detection was converted, so an empty result
        // gives {hasFace: false, faces: []}.
        return mapOf(
            "hasFace" to facesList.isNotEmpty(),
            "faces" to facesList
        )
    }

    /**
     * Calling this when no detector exists does nothing, so dispose, detach and initialize can all
     * call it without checks.
     */
    private fun release() {
        faceDetector?.close()
        faceDetector = null
    }

    // Copies the bundled model from the Flutter assets into the cache directory once.
    private fun resolveModelPath(): String {
        val assetPath = ASSET_MODEL_DIR + DEFAULT_MODEL_NAME
        val cacheDir = applicationContext.cacheDir
        val modelDir = File(cacheDir, "mediapipe_models")
        if (!modelDir.exists()) {
            modelDir.mkdirs()
        }
        val modelFile = File(modelDir, DEFAULT_MODEL_NAME)

        if (!modelFile.exists()) {
            try {
                // With the constants here this is
                // "packages/ns_mediapipe_face_detector/assets/models/blaze_face_short_range.tflite".
                val fullAssetPath = "packages/$PLUGIN_NAME/$assetPath"
                // The plugin-scoped lookup is tried first; the later forms are used only when
                // flutterAssets is null or a lookup gives null, ending with a hand-built
                // "flutter_assets/" path.
                val lookupKey = flutterAssets?.getAssetFilePathByName(assetPath, PLUGIN_NAME)
                    ?: flutterAssets?.getAssetFilePathByName(fullAssetPath)
                    ?: "flutter_assets/$fullAssetPath"

                Log.d(TAG, "Loading model from asset path: $lookupKey")
                // The key is opened through the Android AssetManager, so it must be a path inside
                // the APK's assets, which is what the lookups produce.
                applicationContext.assets.open(lookupKey).use { input ->
                    FileOutputStream(modelFile).use { output ->
                        input.copyTo(output)
                    }
                }
                Log.i(TAG, "Model file copied to: ${modelFile.absolutePath}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to copy model file", e)
                // Rethrowing lets initialize's catch turn a missing or unreadable asset into an
                // INIT_FAILED reply.
                throw e
            }
        }

        return modelFile.absolutePath
    }

}
