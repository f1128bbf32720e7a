/*
 * Builds a file card for a message row. attach takes the file name and extension from the resolved
 * absolute URL and stops for extensions outside OFFICE_EXTS. Otherwise it appends a horizontal
 * card with a gradient type badge, the name and a size/extension line. Each card carries TAG so
 * detach can find it, and attach always calls detach first, so rebinding a recycled row leaves at
 * most one such card. Clicking the card passes the absolute URL to MsgFileLabel.open.
 */
package com.beldelin.tea.mobile.media

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 多类型「文件卡片」渲染：彩色类型标签 + 文件名 + 大小 + 点击打开。
 *
 * 在 LinearLayout 里追加一张卡片 View（按 tag 幂等：先移除旧卡再加新卡，重绑安全）。
 *
 * 仅对已知的文件类型（pdf/doc/...）生效；其余情况返回 false。
 */
object MsgFileCard {

    /**
     * Tag set on every card; detach finds the card to remove by matching this exact value with
     * findViewWithTag.
     */
    private const val TAG = 2131726369

    /**
     * Extensions that get a card; any other extension, or none at all, makes attach return false.
     */
    private val OFFICE_EXTS = setOf(
        "pdf",
        "doc", "docx", "rtf", "odt",
        "xls", "xlsx", "csv", "ods",
        "ppt", "pptx", "odp",
        "txt", "md", "json", "log", "xml",
        "zip", "rar", "7z", "tar", "gz",
        "apk"
    )

    /**
     * Converts dp to pixels with the view's display metrics, truncating the result toward zero.
     */
    private fun dp(v: View, n: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), v.resources.displayMetrics
        ).toInt()

    /**
     * Returns the lowercased text after the last dot of the final path segment, with query and
     * fragment dropped, or "" when there is no dot; e.g. "a/B.PDF?x=1" gives "pdf".
     */
    private fun extOf(s: String): String {
        val withoutQuery = s.split("?").first().split("#").first()
        val name = withoutQuery.substringAfterLast("/")
        return name.substringAfterLast('.', "").lowercase()
    }

    /**
     * Uses the largest binary unit the size reaches, with one decimal place; e.g. 1536 gives
     * "1.5KB" and 1023 gives "1023B".
     */
    private fun fmtSize(n: Long): String = when {
        n >= 1024L * 1024 * 1024 -> "%.1fGB".format(n / 1024.0 / 1024 / 1024)
        n >= 1024L * 1024 -> "%.1fMB".format(n / 1024.0 / 1024)
        n >= 1024 -> "%.1fKB".format(n / 1024.0)
        else -> "${n}B"
    }

    /** 先移除旧卡再加新卡（重绑不叠加）。
     *  返回 true=已渲染文件卡；false=未渲染。*/
    @JvmStatic
    fun attach(
        container: LinearLayout?,
        tv: TextView?,
        url: String?,
        size: Long
    ): Boolean {
        if (container == null || url.isNullOrEmpty()) return false
        return try {
            // Removes any earlier card first, so a false return below still leaves no stale card
            // from an earlier bind.
            detach(container)
            val abs = MsgFileLabel.abs(url)
            // Only the query is stripped here, so a fragment stays in the displayed name; extOf
            // strips it again before reading the extension.
            val name = abs.split("?").first().substringAfterLast("/")
            val ext = extOf(name)
            // Returns false here without changing the text view's visibility.
            if (ext !in OFFICE_EXTS) return false

            // Hides the plain text message so only the card shows.
            tv?.visibility = View.GONE

            val ctx = container.context
            val card = LinearLayout(ctx)

            card.orientation = LinearLayout.HORIZONTAL
            card.gravity = Gravity.CENTER_VERTICAL
            card.tag = TAG
            card.setPadding(dp(card, 10), dp(card, 10), dp(card, 10), dp(card, 10))

            card.background = GradientDrawable().apply {
                cornerRadius = dp(card, 10).toFloat()
                setColor(Color.WHITE)
                setStroke(dp(card, 1), Color.parseColor("#E4E7EC"))
            }

            card.minimumWidth = dp(card, 200)

            // Picks the badge label and its two gradient colors; txt, md, json, log and xml fall
            // to the else branch and show "TXT".
            val (label, colors) = when (ext) {
                "pdf" -> "PDF" to intArrayOf(0xFFE53935.toInt(), 0xFFB71C1C.toInt())
                "doc", "docx", "rtf", "odt" -> "DOC" to intArrayOf(0xFF1E88E5.toInt(), 0xFF0D47A1.toInt())
                "xls", "xlsx", "csv", "ods" -> "XLS" to intArrayOf(0xFF43A047.toInt(), 0xFF1B5E20.toInt())
                "ppt", "pptx", "odp" -> "PPT" to intArrayOf(0xFFFB8C00.toInt(), 0xFFE65100.toInt())
                "zip", "rar", "7z", "tar", "gz" -> "ZIP" to intArrayOf(0xFF6D4C41.toInt(), 0xFF3E2723.toInt())
                "apk" -> "APK" to intArrayOf(0xFF00897B.toInt(), 0xFF004D40.toInt())
                else -> "TXT" to intArrayOf(0xFF546E7A.toInt(), 0xFF263238.toInt())
            }

            val badge = TextView(ctx).apply {
                text = label
                textSize = 13f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    cornerRadius = dp(card, 8).toFloat()
                    setColors(colors)
                }
            }

            // The badge is a square, 44dp on each side.
            val badgeSz = dp(card, 44)
            card.addView(badge, LinearLayout.LayoutParams(badgeSz, badgeSz))

            val textCol = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
            }

            // Zero width with weight 1 lets the text column fill the space left beside the badge.
            val textColLp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = dp(card, 10)
            }
            card.addView(textCol, textColLp)

            textCol.addView(
                TextView(ctx).apply {
                    text = name
                    textSize = 13f
                    setTextColor(Color.parseColor("#111827"))
                    // Long names wrap to two lines, then are cut in the middle so the extension
                    // end stays visible.
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.MIDDLE
                }
            )

            val meta = buildString {
                // Size appears only when positive, so 0 or a negative value gives just "PDF",
                // while 2048 gives "2.0KB   PDF".
                if (size > 0) append(fmtSize(size)).append("   ")
                append(ext.uppercase())
            }

            textCol.addView(
                TextView(ctx).apply {
                    text = meta
                    textSize = 11f
                    setTextColor(Color.parseColor("#9CA3AF"))
                },
                LinearLayout.LayoutParams(-2, -2).apply {
                    topMargin = dp(card, 4)
                }
            )

            container.addView(card)

            // Opens the absolute URL rather than the raw argument.
            card.setOnClickListener { MsgFileLabel.open(container.context, abs) }

            card.isClickable = true
            true
        } catch (e: Throwable) {
            // Any exception while building the card is swallowed and reported as false.
            false
        }
    }

    /** 移除本渲染器添加的文件卡（重绑/复用安全）。*/
    @JvmStatic
    fun detach(container: LinearLayout?) {
        if (container == null) return
        try {
            // Returns quietly when no view carries TAG.
            val old = container.findViewWithTag<View>(TAG) ?: return
            container.removeView(old)
        } catch (e: Throwable) {
        }
    }
}
