/*
 * Lets the user pinch-zoom and drag an image shown in a dialog, and closes the dialog on release
 * while the image is not enlarged. Each touch goes to the scale detector first, which updates the
 * shared scale and the view's image matrix. The touch handler then pans that matrix only while the
 * scale is above 1.
 */
package com.beldelin.tea.mobile

import android.app.Dialog
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView

// ========== 图片缩放触摸监听器 ==========

internal class ImageZoomTouchListener(private val dialog: Dialog) : View.OnTouchListener {
    internal var currentImageView: ImageView? = null
    var scale = 1f
    private var startX = 0f
    private var startY = 0f
    private val scaleDetector = ScaleGestureDetector(dialog.context, object : ScaleGestureDetector.OnScaleGestureListener {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // This keeps the total scale between 0.5 and 8. For example, scale 6 with a pinch
            // factor of 2 gives 12, which is clamped to 8, so the applied factor becomes 8/6,
            // about 1.33.
            var s = scale * d.scaleFactor
            if (s > 1f) {
                s = minOf(s, 8f)
            } else if (s < 1f) {
                s = maxOf(s, 0.5f)
            }
            val factor = s / scale
            scale = s
            currentImageView?.let {
                it.scaleType = ImageView.ScaleType.MATRIX
                val matrix = Matrix(it.imageMatrix)
                // Zoom is centred on the view's middle, not on the pinch focus.
                val focusX = it.width / 2f
                val focusY = it.height / 2f
                matrix.postScale(factor, factor, focusX, focusY)
                it.imageMatrix = matrix
            }
            return true
        }
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean = true
        override fun onScaleEnd(d: ScaleGestureDetector?) {}
    })

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val imageView = v as ImageView
        currentImageView = imageView
        scaleDetector.onTouchEvent(event)
        val matrix = Matrix(imageView.imageMatrix)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_MOVE -> if (scale > 1f) {
                // Only the offset since the last event is added, because the start point is reset
                // after each move.
                val dx = event.x - startX
                val dy = event.y - startY
                matrix.postTranslate(dx, dy)
                imageView.imageMatrix = matrix
                startX = event.x
                startY = event.y
            } else {
                startX = event.x
                startY = event.y
            }
            // The dialog closes on release at any scale of 1 or less, including after zooming out
            // below 1.
            MotionEvent.ACTION_UP -> if (!(scale > 1f)) dialog.dismiss() else {
                startX = event.x
                startY = event.y
            }
            MotionEvent.ACTION_CANCEL -> {
                startX = event.x
                startY = event.y
            }
        }
        return true
    }
}
