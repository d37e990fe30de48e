/*
 * Wraps a face detector and a liveness model behind one object. init copies model files from
 * assets into the app's files directory and loads both models. After that, detect runs face
 * detection on a camera YUV frame or a bitmap and returns only the first face found. For YUV
 * frames without the blink check, that face's confidence is replaced by the liveness score, and
 * destroy releases both models.
 */
package com.ralrolor.ekyc

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class EngineWrapper(private val activity: Context) {
    /**
     * Assigned in init, so reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var assetManager: AssetManager
    private var faceDetector = FaceDetector()
    private var live = Live()

    companion object {
        // Apart from EYES_BLINK, each value is a distinct power of 16, from 16^0 for
        // HEAD_POSE_HEAD_SIDE_LEFT up to 16^7 for HEAD_POSE_MULTIFACE.
        const val EYES_BLINK = -1
        const val HEAD_POSE_FACE_LEFT = 256
        const val HEAD_POSE_HEAD_SIDE_LEFT = 1
        const val HEAD_POSE_FACE_RIGHT = 4096
        const val HEAD_POSE_HEAD_SIDE_RIGHT = 16
        const val HEAD_POSE_FACE_UP = 1048576
        const val HEAD_POSE_FACE_DOWN = 65536
        const val HEAD_POSE_NORMAL = 16777216
        const val HEAD_POSE_MULTIFACE = 268435456
    }

    fun generateSession(token: String): String {
        return faceDetector.generateSessionToken(token)
    }

    fun init(url: String, sessionToken: String): Boolean {
        assetManager = activity.assets
        // Copy model files from assets into the files directory
        assetFilePath(activity, "data1.dat")
        // The returned paths are not kept; the files directory path is passed to the detector
        // below instead.
        assetFilePath(activity, "data2.dat")
        assetFilePath(activity, "face_landmark.tflite")

        live.loadModel(assetManager)
        // The result is true only when the detector's loadModel returns 0.
        return faceDetector.loadModel(
            assetManager,
            activity.filesDir.absolutePath,
            url,
            sessionToken
        ) == 0
    }

    fun checkBlur(bitmap: Bitmap, threshHold: Int): Int {
        return faceDetector.checkBlur(bitmap, threshHold)
    }

    fun destroy() {
        faceDetector.destroy()
        live.destroy()
    }

    fun detect(
            yuv: ByteArray,
            width: Int,
            height: Int,
            orientation: Int,
            checkBlink: Boolean = false
    ): FaceBox? {
        val rs = detectFace(yuv, width, height, orientation, checkBlink)

        // Liveness scoring runs only when a face was found and blink checking is off; with
        // checkBlink set, confidence stays as the detector gave it.
        if (rs.isNotEmpty() && !checkBlink) {
            val realScore = detectLive(yuv, width, height, orientation, rs[0])
            rs[0].confidence = realScore
        }
        // Only the first face is returned, and null means no face was found.
        return if (rs.isEmpty()) {
            null
        } else {
            rs[0]
        }
    }

    /**
     * Bitmap input gets no liveness scoring, so confidence is whatever the detector set.
     */
    fun detect(bitmap: Bitmap, checkBlink: Boolean = false): FaceBox? {
        val rs = detectFace(bitmap, checkBlink)
        if (rs.isEmpty()) {
            return null
        }

        return rs[0]
    }

    private fun detectFace(
            yuv: ByteArray,
            width: Int,
            height: Int,
            orientation: Int,
            checkBlink: Boolean = false
    ): List<FaceBox> {
        return faceDetector.detect(yuv, width, height, orientation, checkBlink)
    }

    private fun detectFace(bitmap: Bitmap, checkBlink: Boolean = false): List<FaceBox> {
        return faceDetector.detectBitmap(bitmap, checkBlink)
    }

    private fun detectLive(
        yuv: ByteArray,
        width: Int,
        height: Int,
        orientation: Int,
        faceBox: FaceBox
    ): Float {
        return live.detect(yuv, width, height, orientation, faceBox)
    }

    /**
     * An existing copy is returned as is, so a changed asset does not replace an earlier copy. If
     * the asset cannot be opened or copied, the result is "".
     */
    fun assetFilePath(context: Context, asset: String): String {
        // Copies go to filesDir/headpose, which matches the headpose folder the assets are read
        // from.
        val dir = File(context.filesDir, "headpose")
        if (!dir.exists()) dir.mkdir()

        val file = File(dir, asset)
        if (file.exists()) return file.absolutePath

        try {
            val inputStream: InputStream = context.assets.open("headpose/$asset")

            try {
                FileOutputStream(file, false).use { outputStream ->

                    val buffer = ByteArray(4 * 1024)
                    var read: Int
                    // Copies in 4 KB chunks; read returns -1 at end of stream, and only the bytes
                    // actually read are written.
                    while ((inputStream.read(buffer).also { read = it }) != -1) {
                        outputStream.write(buffer, 0, read)
                    }
                    outputStream.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A partial copy is removed, so that a later call copies the asset again.
                file.delete()
                return ""
            } finally {
                // Closes the input stream on both success and failure.
                inputStream.close()
            }
            return file.absolutePath
        } catch (e: Exception) {
            // Reached when opening the asset fails, or when closing the input stream throws.
            e.printStackTrace()
            return ""
        }
    }
}
