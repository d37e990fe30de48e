/*
 * Draws the latest face box as a rectangle outline over the view, green when the caller marks it
 * successful and red otherwise. Callers push a box with updateFaceBox or remove it with clear, and
 * both trigger a redraw.
 */
package com.ralrolor.ekyc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View

class DrawView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var faceBox: FaceBox? = null
    var success: Boolean = false
    fun updateFaceBox(faceBox: FaceBox?, success: Boolean) {
        this.faceBox = faceBox
        this.success = success
        invalidate()
    }

    fun clear() {
        // success keeps its last value, and with no box onDraw draws nothing.
        faceBox = null
        invalidate()

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Face box coordinates are relative to a 480 px wide frame
        val factor = (width / 480f)
        faceBox?.let {
            val lineLength = width
            val pen = Paint()
            // A 3 dp stroke on a screen of density 2 is 6 px wide.
            pen.strokeWidth = convertDpToPx(3f)
            pen.style = Paint.Style.STROKE

            val text = Paint()
            val background = Paint()
            val linePaint = Paint()

            if (success) {
                pen.setARGB(255, 0, 255, 0)
            } else {
                pen.setARGB(255, 255, 0, 0)
            }
            text.setARGB(255, 255, 255, 255)
            background.setARGB(255, 138, 36, 36)
            linePaint.setARGB(255, 138, 36, 36)
            canvas.drawRect(
                factor * it.left,
                factor * it.top,
                factor * it.right,
                factor * it.bottom,
                pen
            )
        }
    }

    fun convertDpToPx(dp: Float): Float {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        return dp * metrics.density
    }
}
