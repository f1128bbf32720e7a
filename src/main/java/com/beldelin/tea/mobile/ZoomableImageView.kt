/*
 * Adds pinch zoom and one-finger panning to an ImageView through one shared Matrix. Each touch
 * event goes first to the ScaleGestureDetector. Its onScale keeps the tracked scale between
 * minScale and 5 and scales the matrix around the pinch focus. onTouchEvent then tracks a mode (1
 * for one finger, 2 for several, 0 for none) and pans by the pointer delta only in mode 1 while
 * zoomed in.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

class ZoomableImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ImageView(context, attrs) {

    private val matrix = Matrix()
    private var mode = 0
    private var lastX = 0f
    private var lastY = 0f
    private var scale = 1f
    private var minScale = 1f
    private val sgd: ScaleGestureDetector

    init {
        // MATRIX is required for imageMatrix to take effect.
        scaleType = ScaleType.MATRIX
        sgd = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                val factor = d.scaleFactor
                val newScale = (scale * factor).coerceIn(minScale, 5f)
                // Only the clamped ratio is posted: at scale 4 with factor 1.5 the new scale is 5,
                // so 1.25 is applied.
                val applied = newScale / scale
                scale = newScale
                matrix.postScale(applied, applied, d.focusX, d.focusY)
                imageMatrix = matrix
                return true
            }
        })
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        sgd.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = ev.x; lastY = ev.y; mode = 1 }
            MotionEvent.ACTION_POINTER_DOWN -> mode = 2
            // Lifting any finger stops panning until the next ACTION_DOWN.
            MotionEvent.ACTION_POINTER_UP -> mode = 0
            MotionEvent.ACTION_UP -> mode = 0
            MotionEvent.ACTION_MOVE -> {
                if (mode == 1 && scale > 1f) {
                    val dx = ev.x - lastX; val dy = ev.y - lastY
                    matrix.postTranslate(dx, dy); imageMatrix = matrix
                }
                lastX = ev.x; lastY = ev.y
            }
        }
        return true
    }

    fun reset() { scale = minScale; matrix.reset(); imageMatrix = matrix }
}
