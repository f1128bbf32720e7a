/*
 * Shows lyric lines as centered TextViews stacked in a vertical LinearLayout inside a ScrollView,
 * and highlights the line that matches a playback position. setLyrics or showEmpty first rebuild
 * the rows through clear, and setTotal may supply the duration later. update is then called
 * repeatedly with the position. It picks an index either from per-line timestamps or by splitting
 * the duration evenly, and hands that index to highlight. The field current remembers the
 * highlighted row, so each change restyles only two rows. Row clicks report the row index through
 * onLineClick.
 */
package com.beldelin.tea.mobile.music

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * 歌词同步滚动视图（ScrollView + 垂直 LinearLayout）。
 *
 * - [setLyrics] 载入歌词行与对齐时间戳；无时间戳时按总时长匀速推进。
 * - [update] 根据播放位置高亮当前行并平滑居中。
 * - 高亮与点击全程 try/catch，任何异常只丢弃本次更新，不向上传播。
 */
class LyricView(context: Context) : ScrollView(context) {

    private val box = LinearLayout(context)
    private val rows = ArrayList<TextView>()
    var onLineClick: ((Int) -> Unit)? = null

    // 每行毫秒时间戳与总时长（匀速兜底用）
    private var times = LongArray(0)
    private var totalMs = 0L
    private var hasLrc = false
    /**
     * -1 after clear means no row is highlighted, so the next update always styles a row, even row
     * 0.
     */
    private var current = -1

    // 颜色
    private val accent = Color.parseColor("#B3261E")
    private val normal = Color.parseColor("#9E9E9E")
    private val emptyColor = Color.parseColor("#B0BEC5")

    init {
        try {
            // Lets box stretch to the visible height even when there are only a few rows.
            isFillViewport = true
            setBackgroundColor(Color.TRANSPARENT)
            box.orientation = LinearLayout.VERTICAL
            val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(box, lp)
        } catch (_: Throwable) {
            // 构造阶段吞掉异常，不影响宿主页面其它功能
        }
    }

    /**
     * Converts dp to whole pixels by truncation, for example 10 dp at density 2.75 gives 27 px.
     */
    private fun dp(v: Int): Int = TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics)
        .toInt()

    private fun clear() {
        try {
            box.removeAllViews()
        } catch (_: Throwable) {}
        // rows is reset even if removeAllViews threw, so update never indexes stale rows.
        rows.clear()
        current = -1
    }

    /** 显示占位文字（不崩溃的安全出口） */
    fun showEmpty(text: String) {
        try {
            clear()
            times = LongArray(0)
            hasLrc = false
            totalMs = 0L
            // The placeholder is never added to rows, so update returns at once and never
            // highlights it.
            val tv = TextView(context)
            tv.text = text
            tv.textSize = 14f
            tv.setTextColor(emptyColor)
            tv.gravity = Gravity.CENTER
            tv.setPadding(dp(10), dp(80), dp(10), dp(80))
            box.addView(tv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            scrollTo(0, 0)
        } catch (_: Throwable) {}
    }

    /**
     * 载入歌词。times / hasLrc 决定滚动方式；total 为无时间戳时的匀速分母。
     */
    fun setLyrics(lines: List<String>, lrcTimes: LongArray, lrc: Boolean, total: Long) {
        try {
            clear()
            times = lrcTimes
            hasLrc = lrc
            // A non-positive total is stored as 0, and even-pace mode then stays on row 0 until
            // setTotal supplies a positive value.
            totalMs = if (total <= 0) 0L else total
            lines.forEachIndexed { idx, text ->
                val tv = TextView(context)
                tv.text = text
                tv.textSize = 14f
                tv.setTextColor(normal)
                tv.alpha = 0.7f
                tv.gravity = Gravity.CENTER
                tv.setPadding(dp(10), dp(7), dp(10), dp(7))
                tv.maxLines = 2
                box.addView(tv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                tv.isClickable = true
                // Each listener captures its own idx, so a click reports the 0-based position of
                // that line in lines.
                tv.setOnClickListener {
                    try {
                        onLineClick?.invoke(idx)
                    } catch (_: Throwable) {}
                }
                rows.add(tv)
            }
            scrollTo(0, 0)
        } catch (_: Throwable) {}
    }

    /** 用音频实际总时长补齐无时间戳时的匀速分母 */
    fun setTotal(t: Long) {
        try {
            if (t > 0) totalMs = t
        } catch (_: Throwable) {}
    }

    /** 根据当前毫秒位置高亮对应行并平滑滚动居中 */
    fun update(posMs: Long) {
        try {
            val n = rows.size
            if (n == 0) return
            // Timestamps are used only when lrc is set, there is exactly one entry per row, and at
            // least one entry is non-negative; negative entries are skipped.
            val useTimes = hasLrc && times.size == n && times.any { it >= 0 }
            val idx = if (useTimes) {
                var best = 0
                // Keeps the last row in order whose timestamp is at or before posMs, for example
                // times 0, 5000, 12000 at posMs 7000 give row 1; before the first timestamp the
                // result stays 0.
                for (i in 0 until n) {
                    val ts = times[i]
                    if (ts >= 0 && ts <= posMs) best = i
                }
                best
            } else {
                if (totalMs <= 0 || n <= 0) 0
                else {
                    // Even pace example: 180000 ms over 60 rows gives 3000 ms per row, so posMs
                    // 95000 maps to row 31 and positions past the end clamp to row 59.
                    val per = totalMs.toDouble() / n
                    if (per <= 0) 0
                    else {
                        val raw = (posMs / per).toInt()
                        if (raw < 0) 0 else if (raw > n - 1) n - 1 else raw
                    }
                }
            }
            val at = if (idx < 0) 0 else if (idx > n - 1) n - 1 else idx
            highlight(at)
        } catch (_: Throwable) {}
    }

    private fun highlight(idx: Int) {
        // An unchanged index does nothing, so frequent update calls do not post a new scroll each
        // time.
        if (idx == current) return
        val prev = current
        current = idx
        if (prev >= 0) {
            try {
                if (prev < rows.size) {
                    val v = rows[prev]
                    v.setTextColor(normal)
                    v.textSize = 14f
                    v.alpha = 0.7f
                    v.setTypeface(null, Typeface.NORMAL)
                }
            } catch (_: Throwable) {}
        }
        try {
            if (idx < 0 || idx >= rows.size) return
            val cur = rows[idx]
            cur.setTextColor(accent)
            cur.textSize = 16f
            cur.alpha = 1f
            cur.setTypeface(null, Typeface.BOLD)
            // 等布局完成后再滚动，使当前行居中
            post {
                try {
                    // target is the gap left above the row when it sits centered in the view;
                    // negative y, for rows near the top, is clamped to 0.
                    val target = (height - cur.height) / 2
                    val y = cur.top - target
                    smoothScrollTo(0, if (y < 0) 0 else y)
                } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {}
    }
}
