/*
 * Draws a stylized record centered in the view and sized to its shorter side. It paints a dark
 * radial-gradient disc, then six thin rings, a blue center with a darker inner circle and a white
 * dot, and finally a translucent white rim. A single Paint is reused, and its style, color and
 * shader are set again before each group of shapes.
 */
package com.beldelin.tea.mobile.music

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.TypedValue
import android.view.View

/**
 * 播放页唱片（Canvas 绘制）。
 *
 * onDraw 整体包 try/catch，尺寸为 0 时直接返回，绝不中断外部调用。
 * 颜色用 Color.parseColor；深色底 + 六环 + 蓝色中心 + 高光环。
 */
class VinylView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private fun dp(v: Int): Int = TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics)
        .toInt()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        try {
            val w = width.toFloat()
            val h = height.toFloat()
            if (w <= 0 || h <= 0) return
            val cx = w / 2f
            val cy = h / 2f
            // The radius is half the shorter side, for example a 300 by 400 view gives r 150, so
            // the disc touches the left and right edges.
            val r = if (w < h) cx else cy

            // 唱片底：深色径向渐变
            paint.style = Paint.Style.FILL
            paint.shader = RadialGradient(
                cx, cy, r,
                intArrayOf(Color.parseColor("#37474F"), Color.parseColor("#12161F")),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawCircle(cx, cy, r, paint)
            // Cleared so that the later fills and strokes use their plain colors instead of the
            // gradient.
            paint.shader = null

            // 六条细环
            paint.style = Paint.Style.STROKE
            // Falls back to 1 px when 1 dp truncates to 0 on a low-density screen.
            paint.strokeWidth = if (dp(1) > 0) dp(1).toFloat() else 1f
            paint.color = Color.parseColor("#2E3A46")
            for (i in 1..6) {
                // Ring radii run from 0.44r to 0.94r in steps of 0.10r, so all rings lie outside
                // the 0.30r center.
                canvas.drawCircle(cx, cy, r * (0.34f + i * 0.10f), paint)
            }

            // 中心蓝色封面区 + 中心白点
            paint.style = Paint.Style.FILL
            paint.color = Color.parseColor("#1E88E5")
            canvas.drawCircle(cx, cy, r * 0.30f, paint)
            paint.color = Color.parseColor("#0D47A1")
            canvas.drawCircle(cx, cy, r * 0.30f * 0.55f, paint)
            paint.color = Color.WHITE
            canvas.drawCircle(cx, cy, r * 0.045f, paint)

            // 高光描边环
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = if (dp(2) > 0) dp(2).toFloat() else 1f
            paint.color = Color.parseColor("#33FFFFFF")
            // Inset by 2 dp so that the stroke, which straddles its path, stays within the disc
            // edge.
            canvas.drawCircle(cx, cy, r - dp(2), paint)
        } catch (_: Throwable) {
            // onDraw 内任何异常都吞掉，不影响页面
        }
    }
}
