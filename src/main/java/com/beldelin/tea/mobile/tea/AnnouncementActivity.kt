/*
 * Builds an announcement list screen in code: a top bar with a back arrow, then a scrolling column
 * that shows a loading hint. A background thread fetches the articles, and the UI thread replaces
 * the hint with one tappable row per article, each opening ArticleActivity with its id. An empty
 * or failed fetch leaves the hint in place, relabelled to say there are none.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * 茶馆公告中心：列出全部公告文章（GET /api/tea/articles，data 为数组，与 /articles/top 同形），
 * 点一条打开 ArticleActivity（extra id）。
 */
class AnnouncementActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE)
    }
    // 顶栏
    val bar = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      // Padding is converted from dp with TeaApi.dp so the bar keeps its size across screen
      // densities.
      setPadding(TeaApi.dp(this@AnnouncementActivity, 8), TeaApi.dp(this@AnnouncementActivity, 10), TeaApi.dp(this@AnnouncementActivity, 12), TeaApi.dp(this@AnnouncementActivity, 10))
    }
    // The arrow only finishes this activity, returning to whatever screen opened it.
    bar.addView(TextView(this).apply { text = "‹"; textSize = 28f; setTextColor(Color.parseColor("#333333")); gravity = Gravity.CENTER; setPadding(TeaApi.dp(this@AnnouncementActivity, 6), 0, TeaApi.dp(this@AnnouncementActivity, 10), 0); setOnClickListener { finish() } })
    bar.addView(TextView(this).apply { text = "茶馆公告"; textSize = 17f; setTextColor(Color.parseColor("#111111")); setTypeface(null, Typeface.BOLD) })
    root.addView(bar)

    val list = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(TeaApi.dp(this@AnnouncementActivity, 16), 0, TeaApi.dp(this@AnnouncementActivity, 16), TeaApi.dp(this@AnnouncementActivity, 16))
    }
    val hint = TextView(this).apply { text = "正在加载公告…"; textSize = 14f; setTextColor(Color.parseColor("#999999")); setPadding(0, TeaApi.dp(this@AnnouncementActivity, 12), 0, 0) }
    list.addView(hint)
    // Height 0 with weight 1 makes the scroll view take all height left below the bar.
    root.addView(ScrollView(this).apply { addView(list) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    setContentView(root)

    // The request runs off the main thread; views are only touched inside runOnUiThread.
    thread {
      // A failed request and a response without a data array both give null here, leading to the
      // empty hint.
      val arr = TeaApi.get(this, "/api/tea/articles")?.optJSONArray("data")
      runOnUiThread {
        try {
          // The hint is relabelled rather than removed, so the screen never goes blank.
          if (arr == null || arr.length() == 0) { hint.text = "暂无公告"; return@runOnUiThread }
          // Cleared only once there is at least one entry, which also removes the loading hint.
          list.removeAllViews()
          for (i in 0 until arr.length()) {
            // Non-object entries are skipped; missing fields default to id 0, empty title and
            // summary, and createdAt 0.
            val a = arr.optJSONObject(i) ?: continue
            list.addView(row(a.optInt("id", 0), a.optString("title", ""), a.optString("summary", ""), a.optLong("createdAt", 0L)))
          }
        } catch (e: Throwable) {
        }
      }
    }
  }

  /** 一条公告：标题、摘要、日期；点击打开文章。 */
  private fun row(id: Int, title: String, summary: String, createdAt: Long): LinearLayout {
    val r = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      background = TeaApi.bg("#FFF7ED", TeaApi.dp(this@AnnouncementActivity, 12))
      setPadding(TeaApi.dp(this@AnnouncementActivity, 14), TeaApi.dp(this@AnnouncementActivity, 12), TeaApi.dp(this@AnnouncementActivity, 14), TeaApi.dp(this@AnnouncementActivity, 12))
      // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; the top margin spaces rows 10dp
      // apart.
      layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, TeaApi.dp(this@AnnouncementActivity, 10), 0, 0) }
      // The id is passed as an Int extra; an article without one opens with id 0.
      setOnClickListener { startActivity(Intent(this@AnnouncementActivity, ArticleActivity::class.java).putExtra("id", id)) }
    }
    r.addView(TextView(this).apply { text = title; textSize = 15f; setTextColor(Color.parseColor("#B45309")); setTypeface(null, Typeface.BOLD); maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
    // A summary line is added only when it has non-blank text, so rows without one are shorter.
    if (summary.isNotBlank()) r.addView(TextView(this).apply { text = summary; textSize = 13f; setTextColor(Color.parseColor("#92400E")); maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, TeaApi.dp(this@AnnouncementActivity, 4), 0, 0) })
    // createdAt is read as epoch milliseconds and shown as a date only; 0, the default for a
    // missing field, hides the line.
    if (createdAt > 0) r.addView(TextView(this).apply { text = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(createdAt)); textSize = 11f; setTextColor(Color.parseColor("#999999")); setPadding(0, TeaApi.dp(this@AnnouncementActivity, 4), 0, 0) })
    return r
  }
}
