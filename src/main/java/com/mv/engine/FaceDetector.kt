/*
 * Wraps a native face detector. Building the object allocates a native instance, and its handle is
 * kept in a field. Callers pass bitmaps or YUV preview frames, which go to native code that
 * returns a list of FaceBox. Kotlin-side checks reject unsupported bitmap configs and wrongly
 * sized YUV buffers before the native call. destroy releases the native instance through
 * deallocate.
 */
package com.mv.engine

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.support.annotation.Keep

@Keep
class FaceDetector : Component() {
    @Keep
    private var nativeHandler: Long = createInstance()

    @Keep
    private external fun nativeLoadModel(assetsManager: AssetManager, rootDir: String, url: String, sessionToken: String): Int

    @Keep
    private external fun nativeDetectBitmap(
        bitmap: Bitmap,
        isBlink: Boolean = false
    ): MutableList<FaceBox>

    @Keep
    private external fun nativeDetectYuv(
        yuv: ByteArray,
        previewWidth: Int,
        previewHeight: Int,
        orientation: Int,
        isBlink: Boolean = false
    ): MutableList<FaceBox>

    @Keep
    private external fun generateSession(token: String): String

    @Keep
    private external fun allocate(): Long

    @Keep
    private external fun deallocate()

    @Keep
    private external fun nativeCheckBlurBitmap(bitmap: Bitmap, threshHold: Int): Int

    @Keep
    private external fun nativeFaceScoreConfig(): Int

    override fun createInstance(): Long {
        return allocate()
    }

    fun loadModel(assetsManager: AssetManager, rootDir: String, url: String, sessionToken: String): Int {
        return nativeLoadModel(assetsManager, rootDir, url, sessionToken)
    }

    /**
     * Only ARGB_8888 bitmaps reach native code, and any other config throws.
     */
    fun detect(bitmap: Bitmap): List<FaceBox> {
        when (bitmap.config) {
            Bitmap.Config.ARGB_8888 -> {
                // The blink flag takes its default of false, so this overload never asks for blink
                // checks.
                return nativeDetectBitmap(bitmap)
            }
            else -> throw IllegalArgumentException("Invalid bitmap config value")
        }
    }

    fun checkBlur(bitmap: Bitmap, threshHold: Int): Int {
        // Uses the same config guard as detect(bitmap), and passes the threshold to native code
        // unchanged.
        when (bitmap.config) {
            Bitmap.Config.ARGB_8888 -> {
                return nativeCheckBlurBitmap(bitmap, threshHold)
            }
            else -> throw IllegalArgumentException("Invalid bitmap config value")
        }
    }

    fun detect(
            yuv: ByteArray,
            previewWidth: Int,
            previewHeight: Int,
            orientation: Int,
            checkBlink: Boolean = false
    ): List<FaceBox> {
        // This expects a 4:2:0 frame, a full luma plane plus half again for chroma. For example,
        // 640x480 needs 460800 bytes, and any other size throws.
        val expectedYuvSize =
                previewWidth * previewHeight * 3 / 2
        if (expectedYuvSize != yuv.size) {
            throw IllegalArgumentException("Invalid yuv data")
        }
        return nativeDetectYuv(yuv, previewWidth, previewHeight, orientation, checkBlink)
    }

    /**
     * Unlike detect(bitmap), this does no config check, so a bitmap of any config reaches native
     * code along with the blink flag.
     */
    fun detectBitmap(bitmap: Bitmap, checkBlink: Boolean = false): List<FaceBox> {
        return nativeDetectBitmap(bitmap, checkBlink)
    }

    fun faceScoreConfig(): Int {
        return nativeFaceScoreConfig()
    }

    fun generateSessionToken(token: String): String {
        return generateSession(token)
    }

    /**
     * Releases native memory by calling deallocate, which takes no handle argument.
     */
    override fun destroy() {
        deallocate()
    }
}
