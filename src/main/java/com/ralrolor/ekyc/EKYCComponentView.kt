/*
 * Drives a face liveness check over a live front-camera preview and reports the outcome with the
 * path of a saved portrait. Camera preview frames go into onPreviewFrame, which asks the native
 * engine for a face box and compares it with the current face script. Each result goes through
 * handleResult, which updates the progress lines and, after 500 ms, either ends the session or
 * picks the next script via createFaceId. Several java.util.Timer tasks share flag and script
 * state with the frame callback: a 60 s overall limit, the 1 s and 5 s per-script windows and a 2
 * s arrow hide. Nothing is checked until updateSessionToken has set up the engine and shown the
 * first script.
 */
package com.ralrolor.ekyc

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.hardware.Camera.CameraInfo
import android.hardware.Camera.PictureCallback
import android.hardware.Camera.PreviewCallback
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
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import kotlin.random.Random

/**
 * The context must be an Activity, because it is cast to one for the engine and for the display
 * rotation. onReceiverResult receives the final pass or fail flag and the portrait path.
 */
@Suppress("DEPRECATION")
class EKYCComponentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    val onReceiverResult: OnReceiverResult? = null
) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Set only while a frame is passed to the engine, so a frame that arrives during detection is
     * not checked.
     */
    private var working = false
    private var camera: Camera? = null
    private var timerMin: TimerTask? = null
    private var timerMax: TimerTask? = null
    private var timerHide: TimerTask? = null
    private var finishTimeMin = false
    private var finishTimeMax = false
    /**
     * The previous random script, kept so that two random scripts in a row always differ.
     */
    private var lastFaceId: Int? = null
    private var lastPass = false
    private var normalFrameCounter = 0
    /**
     * Stays false until engineWrapper.init succeeds. No frame is sent to the engine before that.
     */
    private var enginePrepared = false
    /**
     * Prompt texts shown for each script. They are public so the caller can replace them before
     * the scripts start.
     */
    var blinkString: String = "Blink"
    var normalString: String = "Normal"
    var faceUpString: String = "Face up"
    var faceDownString: String = "Face down"
    var faceLeftString: String = "Face left"
    var faceRightString: String = "Face right"
    var initString: String = "Move face camera"
    /**
     * Starts as the front camera and becomes the back camera only if the front one cannot be
     * opened.
     */
    private var cameraId = CameraInfo.CAMERA_FACING_FRONT
    /**
     * The preview is forced to 640x480, and the NV21 conversion, the engine call and
     * validateFaceBox all assume this size.
     */
    private val previewWidth = 640
    private val previewHeight = 480
    private val frameOrientation = 7
    /**
     * The random pool holds every script except SCRIPTS_NORMAL, which is only used while
     * counterSuccess is 0.
     */
    private val ArrayScripts = arrayOf<Int>(
        SCRIPTS_FACE_DOWN, SCRIPTS_FACE_UP,
        SCRIPTS_FACE_LEFT, SCRIPTS_FACE_RIGHT,
        SCRIPTS_BLINK
    )
    /**
     * The active script id. Null means no script is active, and onPreviewFrame then ignores every
     * frame.
     */
    private var faceId: Int? = null
    /**
     * counterFail counts fails in a row, because any success resets it to 0. counterSuccess counts
     * passed steps toward MAX_COUNTER_SUCCESS.
     */
    internal var counterFail = 0
    internal var counterSuccess = 0

    internal val MAX_COUNTER_SUCCESS = 3
    private var MAX_NORMAL_FRAME = 5
    private var COUNT_TIMER = 5
    private var savedImage = false
    /**
     * The time when the required pose was first seen, or -1 while the pose is not being held.
     */
    private var poseTimeMilliseconds = -1L
    private val POSE_MAX_TIME_MILLISECOND = 500
    private var timerTaskCountDown: TimerTask? = null
    private var animationCountDownTimer: CountDownTimer? = null

    private lateinit var line1: View
    private lateinit var line2: View
    private lateinit var line3: View
    private lateinit var tvTitle1: TextView
    private lateinit var tvTitle2: TextView
    private lateinit var tvTitle3: TextView
    private lateinit var rootLine: View
    private lateinit var imgTop: ImageView
    private lateinit var imgBottom: ImageView
    private lateinit var imgLeft: ImageView
    private lateinit var imgRight: ImageView
    private lateinit var overlayView: View
    private lateinit var drawView: DrawView
    private lateinit var vibrator: Vibrator
    private lateinit var filePortrait: File
    lateinit var engineWrapper: EngineWrapper
    private var timerLimit: TimerTask? = null
    private var pictureCallback: PictureCallback? = null

    /**
     * Loads the native engine library before the engine wrapper is built. It also deletes any
     * portrait from an earlier session and starts the 60 s session limit right away, not when the
     * scripts start.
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
        drawView = findViewById(R.id.draw_view)
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The portrait is written to the app's external files directory under one fixed name, so
        // every session overwrites the same file.
        filePortrait = File(context.getExternalFilesDir(null), "dyno_portrait.jpg")
        if (filePortrait.exists()) filePortrait.delete()
        addCamera()
        engineWrapper = EngineWrapper(context as Activity)
        // After LIMIT_TIME the session ends as failed. post moves finish onto the view's UI thread
        // because the task runs on a Timer thread.
        if (timerLimit == null) {
            timerLimit = object : TimerTask() {
                override fun run() {
                    post { finish(false) }
                }
            }
            val t = Timer()
            t.schedule(timerLimit, LIMIT_TIME.toLong())
        }
        pictureCallback = object : PictureCallback {
            override fun onPictureTaken(bytes: ByteArray, camera: Camera?) {
                saveImage(bytes)
                camera?.startPreview()
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    /**
     * One 500 ms pulse marks a failed step, while vibrateSuccess gives a double pulse.
     */
    private fun vibrateResultFail() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(500)
        }
    }

    private fun vibrateSuccess() {
        val pattern = longArrayOf(0, 150, 200, 150)

// Starts without a delay: vibrate for 150 ms, pause for 200 ms, vibrate for 150 ms; no repeat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The amplitudes line up with the pattern slots, so the 0 entries are the silent delay
            // and gap and 255 is full strength.
            val amp = intArrayOf(0, 255, 0, 255)
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, amp, -1))
        } else vibrator.vibrate(pattern, -1)
    }

    /**
     * With isFirst the script is SCRIPTS_NORMAL. Otherwise it is a random entry from ArrayScripts
     * other than lastFaceId. It restarts the per-script windows: checks start after TIME_MIN, and
     * the step fails once TIME_MAX has passed.
     */
    internal fun createFaceId(isFirst: Boolean) {
        if (!isFirst) {
            var index = Random.nextInt(0, ArrayScripts.size)
            var faceId = ArrayScripts[index]
            // Redraws until the pick differs from the previous one. This ends because the pool has
            // five distinct ids.
            while (lastFaceId != null && faceId == lastFaceId) {
                index = Random.nextInt(0, ArrayScripts.size)
                faceId = ArrayScripts[index]
            }
            this.faceId = faceId
            lastFaceId = this.faceId
        } else {
            faceId = SCRIPTS_NORMAL
        }
        // Cancels the previous script's windows, so a stale task cannot set a flag during the new
        // script.
        if (timerMin != null) timerMin!!.cancel()
        if (timerMax != null) timerMax!!.cancel()
        timerMin = object : TimerTask() {
            override fun run() {
                finishTimeMin = true
            }
        }
        var t = Timer()
        t.schedule(timerMin, TIME_MIN.toLong())
        timerMax = object : TimerTask() {
            override fun run() {
                finishTimeMax = true
            }
        }
        t = Timer()
        t.schedule(timerMax, TIME_MAX.toLong())
        // The flags are reset after the new tasks are scheduled. The tasks only fire 1 s and 5 s
        // later, so the reset comes first.
        finishTimeMax = false
        finishTimeMin = false
        // The local faceId declared above shadows the field only in the random branch. Here the
        // name resolves to the field, which both branches have set.
        findViewById<TextView>(R.id.tv_content).text = getStringContent(
            faceId
        )
        // The titles fill in step order: on the first step all three are cleared, and each later
        // step writes its own slot.
        if (counterSuccess == 0) {
            tvTitle1.text = getStringContent(faceId)
            tvTitle2.text = ""
            tvTitle3.text = ""
        } else if (counterSuccess == 1) {
            tvTitle2.text = getStringContent(faceId)
            tvTitle3.text = ""
        } else if (counterSuccess == 2) {
            tvTitle3.text = getStringContent(faceId)
        }
        // Blink and normal have no direction arrow, so no arrow is shown for them.
        when (faceId) {
            SCRIPTS_FACE_DOWN -> imgBottom.alpha = 1f
            SCRIPTS_FACE_UP -> imgTop.alpha = 1f
            SCRIPTS_FACE_LEFT -> imgLeft.alpha = 1f
            SCRIPTS_FACE_RIGHT -> imgRight.alpha = 1f
        }
        // The direction hint arrow is shown for 2 s, then all arrows are hidden. The previous
        // script's hide is cancelled so that it cannot hide this script's arrow early.
        if (timerHide != null) timerHide!!.cancel()
        timerHide = object : TimerTask() {
            override fun run() {
                post {
                    imgRight.setAlpha(0f)
                    imgLeft.setAlpha(0f)
                    imgTop.setAlpha(0f)
                    imgBottom.setAlpha(0f)
                }
            }
        }
        t = Timer()
        t.schedule(timerHide, 2000)
    }

    /**
     * The new text is shown at once only while no script is active. Otherwise it is only stored.
     */
    fun updateInitString(initString: String) {
        this.initString = initString
        if (faceId == null) {
            val tvContent = findViewById<TextView>(R.id.tv_content)
            tvContent?.text = initString
        }
    }

    /**
     * Sets up the engine once per view. A failed init leaves enginePrepared false, so a later call
     * can try again. The first script is shown 2 s later in either case.
     */
    fun updateSessionToken(sessionToken: String) {
        if (enginePrepared) return
        enginePrepared = engineWrapper.init("", sessionToken)
        val t = Timer()
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                post { createFaceId(true) }
            }
        }
        // The task is kept in timerTaskCountDown so that finish can cancel it if the session ends
        // first.
        t.schedule(task, 2000)
        timerTaskCountDown = task
    }

    /**
     * Records one step result and, 500 ms later, either ends the session or starts the next
     * script. Clearing faceId here makes onPreviewFrame skip frames during that pause.
     */
    private fun handleResult(isSuccess: Boolean) {
        if (timerMax != null) timerMax!!.cancel()
        if (timerMin != null) timerMin!!.cancel()
        finishTimeMin = false
        finishTimeMax = false
        faceId = null
        if (isSuccess) {
            findViewById<ImageView>(R.id.img_result).setImageResource(R.drawable.dyno_ic_check)
            ++counterSuccess
            counterFail = 0
            vibrateSuccess()
        } else {
            vibrateResultFail()
            findViewById<ImageView>(R.id.img_result).setImageResource(R.drawable.dyno_ic_close)
            ++counterFail

            // A fail takes back one success only from 2 or more. For example, 2 becomes 1, while 1
            // and 0 stay as they are.
            if (counterSuccess > 1) --counterSuccess
        }
        // Recolours the progress lines for the new count. A count of 3 or more turns line3 green.
        if (counterSuccess == 0) {
            line1.setBackgroundResource(R.drawable.dyno_bgr_gray)
        } else if (counterSuccess == 1) {
            line1.setBackgroundResource(R.drawable.dyno_bgr_green)
            line2.setBackgroundResource(R.drawable.dyno_bgr_gray)
        } else if (counterSuccess == 2) {
            line2.setBackgroundResource(R.drawable.dyno_bgr_green)
        } else {
            line3.setBackgroundResource(R.drawable.dyno_bgr_green)
        }
        // The pause lets the check or cross icon show before it is cleared.
        val t = Timer()
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                post {
                    val imgResult = findViewById<ImageView>(R.id.img_result)
                    imgResult.setImageResource(0)
                    // Three successes end the session as passed before the fail count is checked.
                    if (counterSuccess >= MAX_COUNTER_SUCCESS) {
                        finish(true)
                        return@post
                    }
                    // The third fail in a row ends the session as failed. Otherwise the next
                    // script is NORMAL again if no step has passed yet.
                    if (counterFail > 2) {
                        finish(false)
                    } else {
                        createFaceId(counterSuccess == 0)
                    }
                }
            }
        }
        t.schedule(task, 500)
        timerTaskCountDown = task
    }

    private fun createBitmap(data: ByteArray): Bitmap {
        val yuvImage = YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null)
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, previewWidth, previewHeight), 100, out)
        val imageBytes = out.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        val matrix = Matrix()
        // Rotate the frame by -90 degrees
        matrix.postRotate(-90f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Converts one NV21 preview frame to a JPEG at quality 100, decodes it, rotates it by -90
     * degrees and writes it as a JPEG to filePortrait.
     */
    private fun saveImage(data: ByteArray) {
        filePortrait.createNewFile()
        val fos = FileOutputStream(filePortrait)
        val yuvImage = YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null)
        val out = ByteArrayOutputStream()
        yuvImage.compressToJpeg(Rect(0, 0, previewWidth, previewHeight), 100, out)
        val imageBytes = out.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        val matrix = Matrix()
        // Rotate the frame by -90 degrees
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
        // The rotated bitmap is compressed again, so the file holds the upright image and not the
        // raw camera frame.
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
        fos.close()
    }

    /**
     * Maps a script id to its prompt text, with an empty string for null or an unknown id.
     */
    private fun getStringContent(faceId: Int?): String {
        return when (faceId) {
            SCRIPTS_BLINK -> blinkString
            SCRIPTS_NORMAL -> normalString
            SCRIPTS_FACE_RIGHT -> faceRightString
            SCRIPTS_FACE_LEFT -> faceLeftString
            SCRIPTS_FACE_UP -> faceUpString
            SCRIPTS_FACE_DOWN -> faceDownString
            else -> ""
        }
    }

    /**
     * Ends the session: it cancels the pending timers, stops the preview and shows the portrait
     * file. The caller gets filePortrait.path whether or not a frame was ever saved to it.
     */
    internal fun finish(complete: Boolean) {
        if (timerLimit != null) timerLimit!!.cancel()
        if (timerTaskCountDown != null) timerTaskCountDown!!.cancel()
        if (timerMax != null) timerMax!!.cancel()
        if (timerMin != null) timerMin!!.cancel()
        // Clearing faceId makes onPreviewFrame drop any frames that still arrive before the
        // preview stops.
        faceId = null
        try {
            if (camera != null) {
                camera!!.stopPreview()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        rootLine.alpha = 0f
        findViewById<TextView>(R.id.tv_content).text = ""
        findViewById<ImageView>(R.id.img_portrait).alpha = 1f
        findViewById<ImageView>(R.id.img_portrait).setImageURI(Uri.fromFile(filePortrait))
        onReceiverResult?.onReceiverResult(complete, filePortrait.path)
    }

    private fun takePicture() {
        if (camera != null) {
            camera!!.takePicture(null, null, pictureCallback)
        }
    }

    /**
     * Ties the camera's life to the SurfaceView: it opens the camera when the surface is created,
     * sets up and starts the preview when the surface changes, and releases it when the surface is
     * destroyed. The same object also receives the preview frames.
     */
    private fun addCamera() {
        val surfaceView: SurfaceView = findViewById(R.id.surface_view)
        val surfaceHolder: SurfaceHolder = surfaceView.holder
        surfaceHolder.setFormat(ImageFormat.NV21)
        surfaceHolder.addCallback(object : SurfaceHolder.Callback, PreviewCallback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    // If the front camera cannot be opened, the back camera is tried next, and
                    // cameraId is updated so that the display orientation uses the camera that was
                    // opened.
                    camera = Camera.open(cameraId)
                } catch (ex: Exception) {
                    cameraId = CameraInfo.CAMERA_FACING_BACK
                    try {
                        camera = Camera.open(cameraId)
                    } catch (e: Exception) {
                        // With no camera at all the view stays without a preview.
                        e.printStackTrace()
                    }
                }
                try {
                    camera?.setPreviewDisplay(surfaceView.holder)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // The preview is stopped before its size is changed, then restarted with this object
            // as the frame callback, and the display rotation is set after that.
            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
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
                val parameters = camera?.parameters
                parameters?.setPreviewSize(previewWidth, previewHeight)
                camera?.parameters = parameters
                camera?.startPreview()
                camera?.setPreviewCallback(this)
                setCameraDisplayOrientation()
            }

            // Clears the frame callback before release, so no frame reaches a released camera.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                camera?.setPreviewCallback(null)
                camera?.release()
                camera = null
            }

            // Checks one preview frame against the active script. TIME_MAX expiry is tested before
            // the engine checks, so a step fails after 5 s even when no face is found or the
            // engine is not ready.
            override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
                if (faceId == null) return
                // After handleResult(false) faceId is null, so the engine check below is skipped
                // for this frame.
                if (finishTimeMax) {
                    poseTimeMilliseconds = -1
                    handleResult(false)
                }
                // Frames are only sent to the engine after TIME_MIN has passed in the current
                // script, which gives the user a second to read the prompt.
                if (enginePrepared && data != null && finishTimeMin && faceId != null && !working) {
                    working = true
                    val faceBox =
                        engineWrapper.detect(data, previewWidth, previewHeight, frameOrientation)
                    if (faceBox != null) {
                        drawView.updateFaceBox(null, false)

                        // validateFaceBox is only consulted for SCRIPTS_NORMAL. If the face is
                        // outside the target area there, any pose hold in progress starts over.
                        if (!validateFaceBox(faceBox) && faceId == SCRIPTS_NORMAL) {
                            poseTimeMilliseconds = -1
                        } else if (faceId == SCRIPTS_BLINK) {
                            if (faceBox.isBlink == 1) handleResult(true)
                        } else if ((faceBox.headPose and (if (faceId == SCRIPTS_FACE_LEFT) SCRIPTS_FACE_RIGHT else if (faceId == SCRIPTS_FACE_RIGHT) SCRIPTS_FACE_LEFT else faceId!!)) > 0) {
                            // The first matching frame only records the start time. A result can
                            // come, at the earliest, on the next matching frame.
                            if (poseTimeMilliseconds == -1L) poseTimeMilliseconds =
                                System.currentTimeMillis() else {
                                var maxTime: Long =
                                    if (faceId == SCRIPTS_NORMAL) 500.toLong() else POSE_MAX_TIME_MILLISECOND.toLong()
                                // Direction scripts pass on the second matching frame. NORMAL
                                // needs the pose held for 500 ms: with a start at t and a frame at
                                // t+300 it waits, and at t+520 it passes.
                                if (System.currentTimeMillis() - poseTimeMilliseconds >= maxTime || faceId != SCRIPTS_NORMAL) {
                                    // Only the first passed NORMAL frame of the view's life is
                                    // saved as the portrait. savedImage is never reset.
                                    if (faceId == SCRIPTS_NORMAL && !savedImage) {
                                        savedImage = true
                                        saveImage(data)
                                    }
                                    handleResult(true)
                                    poseTimeMilliseconds = -1
                                }
                            }
                        } else poseTimeMilliseconds = -1
                    } else {
                        // A frame with no face breaks any pose hold in progress.
                        drawView.updateFaceBox(null, false)
                        poseTimeMilliseconds = -1
                    }
                    working = false
                }
            }
        })
    }

    /**
     * Checks that the face box lies in a target area. All limits are fractions of the 480 px frame
     * height, horizontal ones included: top 96..201.6, bottom 288..480, left 96..201.6 and right
     * 278.4..384.
     */
    private fun validateFaceBox(faceBox: FaceBox): Boolean {
        val frameHeight = previewHeight.toDouble()
        if (faceBox.top < frameHeight * 0.2) {
            return false
        } else if (faceBox.top > frameHeight * 0.42) {
            return false
        } else if (faceBox.bottom > previewHeight || faceBox.bottom < frameHeight * 0.60) {
            return false
        } else if (faceBox.left < frameHeight * 0.2) {
            return false
        } else if (faceBox.left > frameHeight * 0.42) {
            return false
        } else if (faceBox.right > frameHeight * 0.80) {
            return false
        } else return !(faceBox.right < frameHeight * 0.58)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Rotates the preview to match the display rotation and the camera's mounting angle. The
     * camera must already be open, because it is used with !!.
     */
    private fun setCameraDisplayOrientation() {
        val info = CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val rotation = (context as Activity)
            .windowManager.defaultDisplay
            .rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        var result: Int
        // For the front camera, with mounting 270 and display rotation 0, (270+0)%360 = 270 and
        // then (360-270)%360 = 90.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360 // compensate the mirror
        } else { // back-facing
            // For the back camera, with mounting 90 and rotation 90, the result is (90-90+360)%360
            // = 0.
            result = (info.orientation - degrees + 360) % 360
        }
        camera!!.setDisplayOrientation(result)
    }

    companion object {
        private const val TAG = "EKYCComponentView"
        /**
         * The whole session ends as failed after 60 s, counted from when the view is built.
         */
        private const val LIMIT_TIME = 60000
        /**
         * Per script, frames are checked only after TIME_MIN, and the step fails once TIME_MAX has
         * passed.
         */
        private const val TIME_MIN = 1000
        private const val TIME_MAX = 5000

        // Face script ids, matched against the engine's head pose bit mask
        private const val SCRIPTS_NORMAL = 16777216
        /**
         * Blink is handled by its own isBlink test and never goes through the headPose bit test.
         */
        private const val SCRIPTS_BLINK = -1
        private const val SCRIPTS_FACE_LEFT = 256
        private const val SCRIPTS_FACE_RIGHT = 4096
        private const val SCRIPTS_FACE_DOWN = 65536
        private const val SCRIPTS_FACE_UP = 1048576
    }
}
