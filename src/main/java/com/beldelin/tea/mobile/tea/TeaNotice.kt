/*
 * Inserts a notice card into the current activity's layout, just before the row whose text
 * contains 社区热点, then fills the card with the top announcements. install starts a retry loop on
 * the main looper. Each pass runs tryInstall, which finds the anchor by depth-first search, builds
 * and tags the card, inserts it, and starts loadTop on a background thread. The view tag is the
 * shared marker that stops a second card from being added when install runs again.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** 茶馆公告入口：在门户页「社区热点」前插入一条公告卡片。 */
object TeaNotice {
    /**
     * View tag set on the inserted card; tryInstall looks for it to detect a card that is already
     * there.
     */
    private const val TAG = 2131727105

    @JvmStatic
    fun install(act: Activity?) {
        if (act == null) return
        schedule(act, 0)
    }

    /** 页面内容稍后才到，多次尝试（共 ~9 秒）。 */
    private fun schedule(act: Activity, attempt: Int) {
        // Attempts 0 through 14 give fifteen tries. The first waits 260 ms and each later one 650
        // ms, so the last runs about 260 + 14 × 650 = 9360 ms after install.
        if (attempt > 14) return
        try {
            Handler(Looper.getMainLooper()).postDelayed({
                // Any exception in a pass counts as not found, so the loop keeps retrying instead
                // of stopping.
                val ok = try { tryInstall(act) } catch (_: Throwable) { false }
                if (!ok) schedule(act, attempt + 1)
            }, if (attempt == 0) 260L else 650L)
        } catch (_: Throwable) { }
    }

    /** @return true=停止重试（已插入或无需再试） false=还没找到，继续 */
    private fun tryInstall(act: Activity): Boolean {
        // A finishing activity ends the loop as if it had succeeded, so no more passes are posted.
        if (act.isFinishing) return true
        val content = act.findViewById<ViewGroup?>(android.R.id.content) ?: return false
        // 已插过就别再插
        if (content.findViewWithTag<View?>(TAG) != null) return true
        val anchor = findAnchor(content) ?: return false
        val (anchorView, parent) = anchor
        val card = buildCard(act)
        card.tag = TAG
        // Inserting at the row's own index puts the card directly before it. If the row is not a
        // child, the card goes at position 1, or at 0 when the parent is empty.
        val index = parent.indexOfChild(anchorView)
        parent.addView(card, if (index < 0) minOf(1, parent.childCount) else index)
        loadTop(act, card)
        return true
    }

    private fun findAnchor(v: View): Pair<ViewGroup, ViewGroup>? {
        // The first match in depth-first child order wins. A match without two ViewGroup ancestors
        // yields null, and the search continues with later siblings.
        if (v is TextView && v.text != null && v.text.toString().contains("社区热点")) {
            val tvParent = (v.parent as? ViewGroup) ?: return null
            val scrollParent = (tvParent.parent as? ViewGroup) ?: return null
            return tvParent to scrollParent
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                findAnchor(v.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    private fun buildCard(act: Activity): LinearLayout {
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = TeaApi.bg("#FFF7ED", TeaApi.dp(act, 14))
            setPadding(TeaApi.dp(act, 14), TeaApi.dp(act, 12), TeaApi.dp(act, 14), TeaApi.dp(act, 12))
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(TeaApi.dp(act, 16), TeaApi.dp(act, 6), TeaApi.dp(act, 16), TeaApi.dp(act, 2))
            }
        }
        val header = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        header.addView(TextView(act).apply {
            text = "📢 茶馆公告"
            textSize = 16f
            setTextColor(Color.parseColor("#B45309"))
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        })
        header.addView(TextView(act).apply {
            text = "查看全部 ›"
            textSize = 12f
            setTextColor(Color.parseColor("#EA580C"))
        })
        card.addView(header)
        card.addView(TextView(act).apply {
            textSize = 13f
            setTextColor(Color.parseColor("#92400E"))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, TeaApi.dp(act, 6), 0, 0)
            text = "正在加载公告…"
        })
        card.setOnClickListener { open(act) }
        return card
    }

    private fun loadTop(act: Activity, card: LinearLayout) {
        // Relies on the order set in buildCard: child 0 is the header and child 1 is the summary
        // line.
        val tv = card.getChildAt(1) as? TextView ?: return
        Thread {
            val resp = TeaApi.get(act, "/api/tea/articles/top")
            val arr = resp?.optJSONArray("data")
            // Up to two titles are joined by a full-width space after the pin. A missing response
            // or an empty array shows the fallback text, and a missing title adds nothing.
            val text = if (arr != null && arr.length() > 0) {
                val sb = StringBuilder("📌 ")
                for (i in 0 until minOf(arr.length(), 2)) {
                    if (i > 0) sb.append("　")
                    sb.append(arr.optJSONObject(i)?.optString("title", "") ?: "")
                }
                sb.toString()
            } else {
                "查看茶馆公告与使用教程"
            }
            // The text is set back on the UI thread, and a failure there is ignored.
            act.runOnUiThread { try { tv.text = text } catch (_: Throwable) { } }
        }.start()
    }

    /** 跳转茶馆公告中心 */
    @JvmStatic
    fun open(act: Activity?) {
        if (act == null) return
        try { act.startActivity(Intent(act, com.beldelin.tea.mobile.tea.AnnouncementActivity::class.java)) } catch (_: Throwable) { }
    }
}
