/*
 * Draws a scan viewfinder: a square frame centered slightly above the middle, a tinted area around
 * it, four rounded corner marks and a gradient line sweeping down inside the frame. A repeating
 * animator feeds scanY on every frame and triggers a redraw. The animator runs only while the view
 * is attached. onDraw recomputes the frame from the current size each time.
 */
package com.beldelin.tea.mobile

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class ScanFrameView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    View(ctx, attrs) {
    private val cornerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4f7df9"); style = Paint.Style.STROKE; strokeWidth = dp(3); strokeCap = Paint.Cap.ROUND
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // The gradient spans only 0 to 1 vertically; onDraw scales and moves it onto the line
        // through lineMatrix.
        shader = LinearGradient(
            0f, 0f, 0f, 1f,
            intArrayOf(Color.TRANSPARENT, Color.parseColor("#4f7df9"), Color.TRANSPARENT),
            floatArrayOf(0f, .5f, 1f), Shader.TileMode.CLAMP
        )
    }
    private val cornerLen = dp(24)
    private var scanY = 0f
    /**
     * Goes from 0 to 1 every 2200 ms, restarting at 0, and each step stores the progress and
     * redraws.
     */
    private val anim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2200; repeatCount = ValueAnimator.INFINITE
        addUpdateListener { scanY = it.animatedValue as Float; invalidate() }
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14000000; style = Paint.Style.FILL }
    private val rect = RectF()
    private val lineMatrix = Matrix()
    override fun onAttachedToWindow() { super.onAttachedToWindow(); anim.start() }
    /**
     * Cancelling on detach stops the redraw loop for a view that is no longer shown.
     */
    override fun onDetachedFromWindow() { super.onDetachedFromWindow(); anim.cancel() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width.toFloat(); val h = height.toFloat()
        // Darkened outside, square frame centered (slightly above center)
        val frame = w * .72f
        // For example, with w=1000 and h=2000 the frame is 720 wide, left=140 and top=640 minus
        // 20dp.
        val left = (w - frame) / 2f; val top = (h - frame) / 2f - dp(20); val right = left + frame; val bottom = top + frame
        rect.set(left, top, right, bottom)
        // dim outside frame
        canvas.drawRect(0f, 0f, w, top, borderPaint); canvas.drawRect(0f, bottom, w, h, borderPaint)
        // These four rects cover everything outside the frame without overlapping: above, below,
        // then left and right strips at frame height.
        canvas.drawRect(0f, top, left, bottom, borderPaint); canvas.drawRect(right, top, w, bottom, borderPaint)
        // corners
        val L = cornerLen
        // Each corner is two strokes of cornerLen, one along each edge that meets there.
        canvas.drawLine(left, top, left + L, top, cornerPaint); canvas.drawLine(left, top, left, top + L, cornerPaint)
        canvas.drawLine(right - L, top, right, top, cornerPaint); canvas.drawLine(right, top, right, top + L, cornerPaint)
        canvas.drawLine(left, bottom, left + L, bottom, cornerPaint); canvas.drawLine(left, bottom, left, bottom - L, cornerPaint)
        canvas.drawLine(right - L, bottom, right, bottom, cornerPaint); canvas.drawLine(right, bottom, right, bottom - L, cornerPaint)
        // scan line sweep
        val y = top + 8 + scanY * (frame - 16)
        // The shader is stretched to 4 px and moved to y-2, so it covers exactly the drawn rect
        // and fades toward the top and bottom edges.
        lineMatrix.setScale(1f, 4f); lineMatrix.postTranslate(0f, y - 2)
        linePaint.shader?.setLocalMatrix(lineMatrix)
        // The inset of 6 on each side keeps the line from touching the corner strokes.
        canvas.drawRect(left + 6, y - 2, right - 6, y + 2, linePaint)
    }
    /**
     * Turns dp into pixels as a Float using the screen density.
     */
    private fun dp(v: Int) = v * resources.displayMetrics.density
}
