/*
 * Runs a camera-based face challenge check inside a RelativeLayout and reports one result code
 * plus the path of a saved portrait to an OnReceiverResult listener. The front camera (or the back
 * one if the front cannot be opened) streams 640x480 NV21 frames to onPreviewFrame, which passes
 * them to engineWrapper.detect while a challenge is active. createFaceId picks each challenge and
 * arms its 1 s minimum and 5 s maximum timers, and handleResult updates the success and fail
 * counters and then starts the next challenge or calls finish. updateSessionToken must succeed
 * before any frame is analysed, and it schedules the first challenge 2 s later. A 60 s timer
 * started in init ends the session with a time-out, whatever the progress.
 */
package com.mv.engine

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.mv.engine.EngineWrapper.Companion.EYES_BLINK
import com.mv.engine.EngineWrapper.Companion.HEAD_POSE_FACE_DOWN
import com.mv.engine.EngineWrapper.Companion.HEAD_POSE_FACE_LEFT
import com.mv.engine.EngineWrapper.Companion.HEAD_POSE_FACE_RIGHT
import com.mv.engine.EngineWrapper.Companion.HEAD_POSE_FACE_UP
import com.mv.engine.EngineWrapper.Companion.HEAD_POSE_NORMAL
import com.mv.engine.EngineWrapper.Companion.RESULT_CODE_ERROR_CONFIG
import com.mv.engine.EngineWrapper.Companion.RESULT_CODE_ERROR_RUNTIME_AI
import com.mv.engine.EngineWrapper.Companion.RESULT_CODE_ERROR_TIME_OUT
import com.mv.engine.EngineWrapper.Companion.RESULT_CODE_ERROR_VERIFY
import com.mv.engine.EngineWrapper.Companion.RESULT_CODE_OK
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random

/**
 * The inflated layout, the camera callbacks and all Timer tasks share this view's fields; Timer
 * tasks run on their own threads and reach the views only through post.
 */
class EKYCComponentView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * The preview size is used for the camera preview, for the detect call, for JPEG conversion
     * and as the bottom bound in validateFaceBox, so these values must stay in step.
     */
    private val previewWidth: Int = 640
    private val previewHeight: Int = 480
    private val frameOrientation: Int = 7
    /**
     * Holds whichever delayed step is pending: the first challenge after engine init, or the next
     * step after a result. finish cancels it so that no challenge starts after the session ends.
     */
    private var timerTaskCountDown: TimerTask? = null
    private var onReceiverResult: OnReceiverResult? = null
    private var camera: Camera? = null
    /**
     * Challenges that can be drawn after the first step. The normal pose (HEAD_POSE_NORMAL) is not
     * in this list, so it is only asked when the success count is 0.
     */
    private val ArrayScripts: Array<Int> = arrayOf(
        HEAD_POSE_FACE_DOWN, HEAD_POSE_FACE_UP, HEAD_POSE_FACE_LEFT, HEAD_POSE_FACE_RIGHT, EYES_BLINK
    )
    /**
     * The timerMin task sets finishTimeMin after 1 s, and the timerMax task sets finishTimeMax
     * after 5 s; onPreviewFrame reads both flags.
     */
    private var timerMin: TimerTask? = null
    private var timerMax: TimerTask? = null
    private var timerHide: TimerTask? = null
    /**
     * Holds the active challenge, and is null between challenges, before the first one and after
     * finish; onPreviewFrame ignores frames while it is null.
     */
    private var faceId: Int? = null
    /**
     * Keeps the last randomly drawn challenge, so that two random challenges in a row are never
     * the same.
     */
    private var lastFaceId: Int? = null
    internal var counterSuccess = 0
    internal var counterFail = 0
    internal val MAX_COUNTER_SUCCESS = 3
    /**
     * Guards the detection block so that a new frame is not analysed while an earlier detect call
     * is still running.
     */
    private var working = false
    private var finishTimeMax = false
    private var finishTimeMin = false
    private var normalFrameCounter = 0
    /**
     * These are the labels that getStringContent returns for each challenge; callers may replace
     * them before challenges start.
     */
    var blinkString: String = "Blink"
    var normalString: String = "Normal"
    var faceUpString: String = "Face up"
    var faceDownString: String = "Face down"
    var faceLeftString: String = "Face left"
    var faceRightString: String = "Face right"
    var initString: String = "Move face camera"

    private var animationCountDownTimer: CountDownTimer? = null

    private var cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT
    private var MAX_NORMAL_FRAME = 5
    private var COUNT_TIMER = 5
    /**
     * Set once the portrait frame has been written, so the image is saved at most once per view.
     */
    private var savedImage = false
    private lateinit var line1: View
    private lateinit var line2: View
    private lateinit var line3: View
    private lateinit var tvTitle1: TextView
    private lateinit var tvTitle2: TextView
    private lateinit var tvTitle3: TextView
    private lateinit var rootLine: View
    internal lateinit var imgTop: ImageView
    internal lateinit var imgBottom: ImageView
    internal lateinit var imgLeft: ImageView
    internal lateinit var imgRight: ImageView
    private var enginePrepared: Boolean = false
    private lateinit var overlayView: View
    private lateinit var vibrator: Vibrator
    private lateinit var filePortrait: File
    private var lastPass: Boolean = false

    private var timerLimit: TimerTask? = null

    lateinit var engineWrapper: EngineWrapper

    companion object {
        private const val TAG = "EKYCComponentView"
    }


    /**
     * The native library is loaded before EngineWrapper is constructed.
     */
    init {
        System.loadLibrary("engine")
        LayoutInflater.from(context).inflate(R.layout.dyno_ekyc_layout, this, true)
        line1 = findViewById(R.id.line1)
        line2 = findViewById(R.id.line2)
        line3 = findViewById(R.id.line3)
        tvTitle1 = findViewById(R.id.tv_title1)
        tvTitle2 = findViewById(R.id.tv_title2)
        tvTitle3 = findViewById(R.id.tv_title3)
        rootLine = findViewById(R.id.root_line)
        imgTop = findViewById(R.id.img_top)
        imgBottom = findViewById(R.id.img_bottom)
        imgLeft = findViewById(R.id.img_left)
        imgRight = findViewById(R.id.img_right)
        overlayView = findViewById(R.id.overlay_view)
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        filePortrait = File(
            ContextWrapper(context).getDir("portrait_image", Context.MODE_PRIVATE),
            "image_portrait.jpg"
        )
        // Any portrait left from an earlier session is deleted, so the path passed to the listener
        // only holds an image saved by this view.
        if (filePortrait.exists()) {
            filePortrait.delete()
        }
        addCamera()
        engineWrapper = EngineWrapper(context)
        // The session limit is 60000 ms from construction, not from engine init. The task runs on
        // a Timer thread, so finish is posted to the UI thread.
        if (timerLimit == null) {
            timerLimit = object : TimerTask() {
                override fun run() {
                    post {
                        finish(RESULT_CODE_ERROR_TIME_OUT)
                    }
                }
            }
            Timer().schedule(timerLimit, 60000)
        }
    }

    /**
     * Fail feedback is a single 500 ms pulse at the default amplitude.
     */
    private fun vibrateResultFail() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    500,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            //deprecated in API 26
            vibrator.vibrate(500)
        }
    }

    /**
     * The amplitudes 0, 255, 0, 255 line up with the four waveform segments, so only the two 150
     * ms segments vibrate.
     */
    private fun vibrateSuccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // wait 0, vibrate 150, pause 200, vibrate 150 (milliseconds)
            val pattern = longArrayOf(
                0, 150, 200, 150
            )
            // -1 -> don't repeat
            vibrator.vibrate(
                VibrationEffect.createWaveform(
                    pattern, intArrayOf(
                        0, 255, 0,
                        255
                    ), -1
                )
            )
        } else {
            //deprecated in API 26
            vibrator.vibrate(
                longArrayOf(0, 150, 200, 150),
                -1
            )
        }
    }

    /**
     * Starts one challenge. It chooses the pose, arms the timers, writes the prompt and step
     * title, and flashes the matching arrow. It runs on the UI thread because it is always called
     * through post.
     */
    internal fun createFaceId(isFirst: Boolean) {
        if (!isFirst) {
            // nextInt excludes its upper bound, so any of the five entries can be drawn. The loop
            // draws again while the result equals the last draw; for example, after EYES_BLINK
            // only one of the four head poses is accepted.
            var random = ArrayScripts[Random.nextInt(0, ArrayScripts.size)]
            while (lastFaceId != null && random == lastFaceId) {
                random = ArrayScripts[Random.nextInt(0, ArrayScripts.size)]
            }
            faceId = random
            lastFaceId = faceId
        } else {
            // The first challenge, and any challenge while counterSuccess is 0, is always the
            // normal pose. This is the only one that checks the face box and can save the
            // portrait.
            faceId = HEAD_POSE_NORMAL
        }
        // The previous challenge's timers are cancelled so that a late task cannot set a flag
        // during this challenge.
        timerMin?.cancel()
        timerMax?.cancel()
        timerMin = object : TimerTask() {
            override fun run() {
                finishTimeMin = true
            }
        }
        Timer().schedule(timerMin, 1000)

        timerMax = object : TimerTask() {
            override fun run() {
                finishTimeMax = true
            }
        }
        Timer().schedule(timerMax, 5000)
        // The flags are cleared after scheduling. This is in time because the tasks fire only
        // after 1 s and 5 s.
        finishTimeMin = false
        finishTimeMax = false
        findViewById<TextView>(R.id.tv_content).text = getStringContent(faceId)
        // The step title follows counterSuccess. Step 0 also clears titles 2 and 3, and step 1
        // clears title 3, so text from an undone step is removed after a fail.
        when (counterSuccess) {
            0 -> {
                tvTitle1.text = getStringContent(faceId)
                tvTitle2.text = ""
                tvTitle3.text = ""
            }

            1 -> {
                tvTitle2.text = getStringContent(faceId)
                tvTitle3.text = ""
            }

            2 -> {
                tvTitle3.text = getStringContent(faceId)
            }
        }
        // EYES_BLINK and the normal pose have no arrow, so no image is shown for them.
        when (faceId) {
            HEAD_POSE_FACE_DOWN -> {
                imgBottom.alpha = 1f
            }

            HEAD_POSE_FACE_UP -> {
                imgTop.alpha = 1f
            }

            HEAD_POSE_FACE_LEFT -> {
                imgLeft.alpha = 1f
            }

            HEAD_POSE_FACE_RIGHT -> {
                imgRight.alpha = 1f
            }
        }

        // The arrow hint is shown for 2 s, then all four arrows are hidden again. The previous
        // step's hide is cancelled so that it cannot hide this step's arrow early.
        timerHide?.cancel()
        timerHide = object : TimerTask() {
            override fun run() {
                post {
                    imgRight.alpha = 0f
                    imgLeft.alpha = 0f
                    imgTop.alpha = 0f
                    imgBottom.alpha = 0f
                }
            }
        }
        Timer().schedule(timerHide, 2000)

    }


    /**
     * The new text is shown at once only while no challenge is active; otherwise it is just
     * stored.
     */
    fun updateInitString(initString: String) {
        this.initString = initString
        if (faceId == null) {
            findViewById<TextView?>(R.id.tv_content)?.text  = initString
        }
    }

    /**
     * The engine is started on a background thread. A return of 0 marks it ready and posts the
     * first challenge 2 s later, -2 ends with RESULT_CODE_ERROR_CONFIG, and any other value ends
     * with RESULT_CODE_ERROR_RUNTIME_AI.
     */
    fun updateSessionToken(url: String, sessionToken: String) {
        if (!enginePrepared) {
            Thread {
                val rs: Int = engineWrapper.init(url, sessionToken)
                if (rs == 0) {
                    enginePrepared = true
                    val timer = Timer()
                    timerTaskCountDown = object : TimerTask() {
                        override fun run() {
                            post {
                                createFaceId(true)
                            }
                        }
                    }
                    timer.schedule(timerTaskCountDown, 2000)
                } else if (rs == -2) {
                    post {
                        finish(RESULT_CODE_ERROR_CONFIG)
                    }
                } else {
                    post {
                        finish(RESULT_CODE_ERROR_RUNTIME_AI)
                    }
                }
            }.start()
        }
    }

    // MAX_COUNTER_SUCCESS successes -> finish
    // more than 2 fails in a row -> finish
    // a fail after 2 or more successes takes one success back
    private fun handleResult(isSuccess: Boolean) {
        // Stopping both timers and clearing faceId first means that onPreviewFrame ignores frames
        // until the next challenge starts.
        timerMax?.cancel()
        timerMin?.cancel()
        finishTimeMin = false
        finishTimeMax = false
        faceId = null
        if (isSuccess) {
            findViewById<ImageView>(R.id.img_result).setImageResource(R.drawable.dyno_ic_check)
            counterSuccess += 1
            counterFail = 0
            vibrateSuccess()
        } else {
            vibrateResultFail()
            findViewById<ImageView>(R.id.img_result).setImageResource(R.drawable.dyno_ic_close)
            counterFail += 1
            // For example, with 2 successes a fail leaves 1 success and 1 fail. With 1 success a
            // fail keeps 1, because only counts above 1 are reduced, so a success once earned is
            // never lost completely.
            if (counterSuccess > 1) {
                counterSuccess -= 1
            }
        }
        // Progress lines are coloured from the new count: 1 turns line1 green and line2 back to
        // gray, 2 turns line2 green, and 3 or more turns line3 green.
        when (counterSuccess) {
            0 -> {
                line1.setBackgroundResource(R.drawable.dyno_bgr_gray)
            }

            1 -> {
                line1.setBackgroundResource(R.drawable.dyno_bgr_green)
                line2.setBackgroundResource(R.drawable.dyno_bgr_gray)
            }

            2 -> {
                line2.setBackgroundResource(R.drawable.dyno_bgr_green)
            }

            else -> {
                line3.setBackgroundResource(R.drawable.dyno_bgr_green)
            }
        }


        // The check or cross mark stays visible for 500 ms, then the decision is made on the UI
        // thread.
        val timer = Timer()
        timerTaskCountDown = object : TimerTask() {
            override fun run() {
                post {
                    findViewById<ImageView>(R.id.img_result).setImageResource(0)
                    // Success is tested before failures. A session that reaches
                    // MAX_COUNTER_SUCCESS ends with OK, while a third fail in a row ends with
                    // RESULT_CODE_ERROR_VERIFY.
                    if (counterSuccess >= MAX_COUNTER_SUCCESS) {
                        finish(RESULT_CODE_OK)
                    } else if (counterFail > 2) {
                        finish(RESULT_CODE_ERROR_VERIFY)
                    } else {
                        // While nothing has succeeded yet, the normal-pose challenge is repeated
                        // instead of a random one.
                        if (counterSuccess == 0) {
                            createFaceId(true)
                        } else {
                            createFaceId(false)
                        }
                    }
                }
            }
        }
        timer.schedule(timerTaskCountDown, 500)


    }

    /**
     * Converts an NV21 preview frame into a Bitmap. The frame is compressed to JPEG at quality
     * 100, decoded again and rotated by -90 degrees, so a 640x480 frame gives a 480x640 bitmap.
     */
    private fun createBitmap(data: ByteArray): Bitmap {
        val yuvimage = YuvImage(
            data,
            ImageFormat.NV21,
            previewWidth,
            previewHeight,
            null
        )
        val baos = ByteArrayOutputStream()
        yuvimage.compressToJpeg(
            Rect(0, 0, previewWidth, previewHeight),
            100,
            baos
        )
        val jdata = baos.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.size)
        val matrix = Matrix()
        matrix.postRotate(-90f)
        return Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
    }

    /**
     * The same conversion as createBitmap, but the rotated bitmap is written as JPEG to
     * filePortrait. FileOutputStream replaces any earlier content of the file.
     */
    private fun saveImage(data: ByteArray) {
        filePortrait.createNewFile()
        val fop = FileOutputStream(filePortrait)
        val yuvimage =
            YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null)
        val baos = ByteArrayOutputStream()
        yuvimage.compressToJpeg(
            Rect(0, 0, previewWidth, previewHeight),
            100,
            baos
        )
        val jdata = baos.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.size)
        val matrix = Matrix()
        matrix.postRotate(-90f)
        val rotatedBitmap = Bitmap.createBitmap(
            bitmap,
            0,
            0,
            bitmap.width,
            bitmap.height,
            matrix,
            true
        )
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fop)
        fop.close()
    }

    /**
     * A null or unknown id gives an empty string, so the prompt goes blank.
     */
    private fun getStringContent(faceId: Int?): String {
        return when (faceId) {
            HEAD_POSE_FACE_LEFT -> {
                faceLeftString
            }

            HEAD_POSE_FACE_RIGHT -> {
                faceRightString
            }

            HEAD_POSE_NORMAL -> {
                normalString
            }

            HEAD_POSE_FACE_DOWN -> {
                faceDownString
            }

            HEAD_POSE_FACE_UP -> {
                faceUpString
            }

            EYES_BLINK -> {
                blinkString
            }

            else -> {
                ""
            }
        }
    }

    /**
     * Ends the session for every outcome. It cancels the pending timers, stops the preview, hides
     * the progress line and shows the saved portrait, then reports the result code and the
     * portrait path. The path is passed even when no image was written, for example after a
     * time-out before the first pass.
     */
    internal fun finish(resultCode: Int) {
        timerLimit?.cancel()
        timerTaskCountDown?.cancel()
        timerMax?.cancel()
        timerMin?.cancel()
        faceId = null
        try {
            camera?.stopPreview()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        rootLine.alpha = 0f
        findViewById<TextView>(R.id.tv_content).text = ""
        findViewById<ImageView>(R.id.img_portrait).alpha = 1f
        findViewById<ImageView>(R.id.img_portrait).setImageURI(
            Uri.fromFile(filePortrait)
        )
        onReceiverResult?.onReceiverResult(resultCode, filePortrait.path)
    }

    /**
     * The pictureCallback below restarts the preview after the capture.
     */
    private fun takePicture() {
        camera?.takePicture(null, null, pictureCallback)
    }

    private var pictureCallback = Camera.PictureCallback { data, camera ->
        saveImage(data)
        camera?.startPreview()
    }

    /**
     * Creating the surface opens the camera, a change in its size applies the preview size and
     * starts frame delivery, and destroying it releases the camera.
     */
    private fun addCamera() {
        val sfv = findViewById<SurfaceView>(R.id.surface_view)
        val holder = sfv.holder
        holder.setFormat(ImageFormat.NV21)
        holder.addCallback(object : SurfaceHolder.Callback, Camera.PreviewCallback {
            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
                // The preview is stopped before new parameters are set and is restarted
                // afterwards. The callback is attached after startPreview, so every frame reaches
                // onPreviewFrame.
                if (holder.surface == null) {
                    return
                }
                if (camera == null) {
                    return
                }
                try {
                    camera?.stopPreview()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val param = camera?.parameters

                param?.setPreviewSize(previewWidth, previewHeight)

                camera?.parameters = param
                camera?.startPreview()
                camera?.setPreviewCallback(this)
                setCameraDisplayOrientation()
            }

            // The frame callback is removed before release, so no frame reaches a released camera.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                camera?.setPreviewCallback(null)
                camera?.release()
                camera = null
            }

            // If the front camera cannot be opened, cameraId is switched to the back one, so
            // setCameraDisplayOrientation later reads the info of the camera in use.
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    camera = Camera.open(cameraId)
                } catch (e: Exception) {
                    cameraId = Camera.CameraInfo.CAMERA_FACING_BACK
                    try {
                        camera = Camera.open(cameraId)
                    } catch (e: Exception) {
                        // With no camera at all the view stays without a preview.
                        e.printStackTrace()
                    }
                }
                try {
                    camera?.setPreviewDisplay(sfv.holder)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // Frames arrive on the thread that opened the camera, here the surface callback
            // thread, so handleResult may update views directly.
            override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
                if (faceId == null) {
                    return
                }
                // max time (5s) is out -> fail
                if (finishTimeMax) {
                    // handleResult clears faceId, so the detection block below is skipped for this
                    // same frame.
                    handleResult(false)
                }
                // detect only after the min time (1s)
                if (enginePrepared && data != null && finishTimeMin
                    && faceId != null && !working
                ) {
                    // detect runs synchronously on this frame with the preview size and
                    // frameOrientation, and returns a FaceBox or null when no face is found.
                    working = true
                    val face = engineWrapper.detect(data, previewWidth, previewHeight, frameOrientation)
                    // The face box bounds apply only to the normal-pose challenge; for the other
                    // challenges any detected face is checked.
                    if (face != null && (validateFaceBox(face) || faceId == null || faceId != HEAD_POSE_NORMAL)) {
                        var checkHead = false
                        if (faceId == EYES_BLINK) {
                            if (face.isBlink == 1) {
                                checkHead = true
                            }
                        } else {
                            // Left and right are swapped before the test, so a FACE_LEFT challenge
                            // passes when the engine reports the FACE_RIGHT bit, and the other way
                            // round.
                            val head =
                                if (faceId == HEAD_POSE_FACE_RIGHT) {
                                    HEAD_POSE_FACE_LEFT
                                } else if (faceId == HEAD_POSE_FACE_LEFT) {
                                    HEAD_POSE_FACE_RIGHT
                                } else {
                                    faceId
                                }

                            if (head != null) {
                                // The infix and binds tighter than >, so this reads as (head and
                                // face.headPose) > 0. It passes when any bit of the expected pose
                                // is set in headPose.
                                if (head and face.headPose > 0) {
                                    checkHead = true
                                }
                            }
                        }
                        if (checkHead) {
                            // The first normal-pose pass must also beat
                            // engineWrapper.faceScoreConfig(). Only then is this frame saved as
                            // the portrait and the step counted; a lower confidence leaves the
                            // challenge running until its 5 s limit.
                            if (faceId == HEAD_POSE_NORMAL && !savedImage) {
                                if (face.confidence > engineWrapper.faceScoreConfig()) {
                                    savedImage = true
                                    saveImage(data)
                                    handleResult(true)
                                }
                            } else {
                                handleResult(true)
                            }
                        }
                    }
                    // This is cleared after each analysed frame, whether or not it produced a
                    // result.
                    working = false
                }
            }

        })
    }

    /**
     * The box must lie inside a fixed region of the 640x480 frame: top at most 168, bottom at most
     * previewHeight, left at least 72 and right at most 408. For example, a box with left 60 is
     * rejected.
     */
    private fun validateFaceBox(faceBox: FaceBox): Boolean {
        if (faceBox.top > 168.0) {
            return false
        }
        if (faceBox.bottom > previewHeight) {
            return false
        }
        if (faceBox.left < 72.0) {
            return false
        }
        if (faceBox.right > 408.0) {
            return false
        }
        return true
    }

    /**
     * Nothing is added here; the child views are already looked up in init.
     */
    override fun onFinishInflate() {

        super.onFinishInflate()
    }

    override fun onDetachedFromWindow() {

        super.onDetachedFromWindow()
    }

    /**
     * Rotates the preview to match the display. For example, a front camera with orientation 270
     * on a display at ROTATION_0 gives (360 - 270) % 360 = 90. A back camera with orientation 90
     * on a display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0.
     */
    private fun setCameraDisplayOrientation() {
        val info = Camera.CameraInfo()
        val degrees: Int
        Camera.getCameraInfo(cameraId, info)
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        degrees = when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            Surface.ROTATION_0 -> 0
            else -> 0
        }
        val rs = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // front-facing: compensate the mirror
            (360 - (info.orientation + degrees) % 360) % 360
        } else {  // back-facing
            (info.orientation - degrees + 360) % 360
        }
        // camera is non-null here, because the only caller returns early when it is null.
        camera!!.setDisplayOrientation(rs)
    }

    fun getOnReceiverResult(): OnReceiverResult? {
        return onReceiverResult
    }

    /**
     * The listener is read only in finish, so it must be set before the session can end, which
     * includes the 60 s limit set in init.
     */
    fun setOnReceiverResult(onReceiverResult: OnReceiverResult?) {
        this.onReceiverResult = onReceiverResult
    }

}
