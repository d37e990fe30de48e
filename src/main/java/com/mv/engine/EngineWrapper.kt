/*
 * Runs face detection through one FaceDetector created with the wrapper. init copies the model
 * assets from the app's headpose asset folder into internal storage, then hands the asset manager,
 * files directory, url and session token to loadModel and returns its code. The two detect
 * overloads send a YUV frame or a bitmap to the detector and keep only the first box found. init
 * must run before any call that reads assetManager, and destroy releases the detector.
 */
package com.mv.engine

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

class EngineWrapper(private val activity: Context) {

    companion object {
        /**
         * Each head-pose flag is a different single bit, for example HEAD_SIDE_RIGHT is 1 shl 4 =
         * 16 and FACE_LEFT is 1 shl 8 = 256; FACE_DOWN takes bit 16 and FACE_UP bit 20.
         */
        const val HEAD_POSE_HEAD_SIDE_LEFT = 1
        const val HEAD_POSE_HEAD_SIDE_RIGHT = 1 shl 4
        const val HEAD_POSE_FACE_LEFT = 1 shl 8
        const val HEAD_POSE_FACE_RIGHT = 1 shl 12
        const val HEAD_POSE_FACE_UP = 1 shl 20
        const val HEAD_POSE_FACE_DOWN = 1 shl 16
        const val HEAD_POSE_NORMAL = 1 shl 24
        const val HEAD_POSE_MULTIFACE = 1 shl 28
        const val EYES_BLINK = -1

        /**
         * Result codes run from 0, meaning success, to 4.
         */
        const val RESULT_CODE_OK = 0
        const val RESULT_CODE_ERROR_CONFIG = 1
        const val RESULT_CODE_ERROR_VERIFY = 2
        const val RESULT_CODE_ERROR_RUNTIME_AI = 3
        const val RESULT_CODE_ERROR_TIME_OUT = 4
    }

    /**
     * Assigned in init; reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var assetManager: AssetManager

    private val faceDetector: FaceDetector = FaceDetector()

    fun generateSession(token: String):String {
        return faceDetector.generateSessionToken(token)
    }

    fun init(url: String, sessionToken: String): Int {
        // Assets are copied before loadModel so the files exist in internal storage; copies
        // already present are reused, and the returned paths are not kept.
        assetManager = activity.assets
        //copy to internal
        assetFilePath(activity, "data1.dat")
        assetFilePath(activity, "data2.dat")
        assetFilePath(activity, "model_qua_bin.dat")
        assetFilePath(activity, "model_qua_param.dat")
        assetFilePath(activity, "face_landmark.tflite")

        // loadModel receives the files directory itself, while the copies sit in its headpose
        // subfolder.
        return faceDetector.loadModel(
            assetManager, activity.filesDir.absolutePath, url, sessionToken
        )
    }

    fun faceScoreConfig(): Int {
        return faceDetector.faceScoreConfig()
    }

    fun checkBlur(bitmap: Bitmap, threshHold: Int): Int {
        return faceDetector.checkBlur(bitmap, threshHold)
    }

    fun destroy() {
        faceDetector.destroy()
    }

    fun detect(
        yuv: ByteArray, width: Int, height: Int, orientation: Int, checkBlink: Boolean = false
    ): FaceBox? {
        val faceBoxes = detectFace(yuv, width, height, orientation, checkBlink)
        // An empty list gives null; otherwise any boxes after the first are dropped.
        return if (faceBoxes.isNotEmpty()) {
            faceBoxes[0]
        } else {
            null
        }
    }

    /**
     * Same as the frame overload, but through detectBitmap.
     */
    fun detect(bitmap: Bitmap, checkBlink: Boolean = false): FaceBox? {
        val faceBoxes = detectFace(bitmap, checkBlink)
        return if (faceBoxes.isNotEmpty()) {
            faceBoxes[0]
        } else {
            null
        }
    }

    private fun detectFace(
        yuv: ByteArray, width: Int, height: Int, orientation: Int, checkBlink: Boolean = false
    ): List<FaceBox> {
        return faceDetector.detect(yuv, width, height, orientation, checkBlink)
    }

    private fun detectFace(bitmap: Bitmap, checkBlink: Boolean = false): List<FaceBox> {
        return faceDetector.detectBitmap(bitmap, checkBlink)
    }

    /**
     * Copies assets/headpose/<asset> to filesDir/headpose/<asset> once and returns the absolute
     * path; a file already there is returned without checking its contents.
     */
    fun assetFilePath(context: Context, asset: String): String {
        val folder = File(context.filesDir, "headpose")
        if (!folder.exists()) folder.mkdir()
        val file = File(folder, asset)
        if (file.exists()) return file.absolutePath
        try {
            val inputStream = context.assets.open("headpose${File.separator}$asset")
            try {
                // Opening with append false overwrites earlier content, and use closes the output
                // stream even when a write throws.
                FileOutputStream(file, false).use { outputStream ->
                    val buffer = ByteArray(4 * 1024)
                    while (true) {
                        // read gives -1 at end of stream, and otherwise only byteCount bytes of
                        // the 4 KiB buffer are valid, e.g. 1000 for the last piece of a 9192-byte
                        // asset.
                        val byteCount = inputStream.read(buffer)
                        if (byteCount == -1) break
                        outputStream.write(buffer, 0, byteCount)
                    }
                    outputStream.flush()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A partial copy is removed, so that a later call copies the asset again.
                file.delete()
                return ""
            } finally {
                // Runs on success and failure alike, before either return completes.
                inputStream.close()
            }
            return file.absolutePath
        } catch (e: Exception) {
            // Reached when the asset cannot be opened, such as an unknown name; no output file was
            // created then, so none is deleted.
            e.printStackTrace()
        }
        // An empty path means the asset could not be opened or copied.
        return ""
    }
}
