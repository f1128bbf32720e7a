/*
 * Shows industry hot-topic news for one selected industry. On create, on every resume and on each
 * industry button tap, load asks ImApi.newsList off the main thread and hands the JSON data to
 * render. The fetch button runs fetch, which calls ImApi.newsFetch and renders its data the same
 * way. render rebuilds three containers from scratch each time: the industry button row, the brief
 * with its titled bullet sections, and one tappable card per news item. The selected industry and
 * the cached industry list are shared state, read by both network calls and by the button row.
 */
package com.beldelin.tea.mobile

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import com.beldelin.tea.mobile.fix.R

/**
 * 行业热点情报页。
 */
class MHotActivity : AppCompatActivity() {
    /**
     * Main-dispatched, so code after withContext resumes on the UI thread; it is cancelled in
     * onDestroy so pending loads stop touching views once the activity is gone.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Sent with every list and fetch request; only industry button taps change it.
     */
    private var industry = "人工智能/科技"
    /**
     * Last industry list from the server, kept as is when a response has no "industries" key.
     */
    private val industries = mutableListOf<String>()
    /**
     * Set while a fetch request is in flight, so overlapping runs are dropped.
     */
    private var fetching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mhot)
        findViewById<View>(R.id.mhBack).setOnClickListener { finish() }
        // Each tap launches a coroutine; fetch itself returns at once if one is already running.
        findViewById<Button>(R.id.mhFetch).setOnClickListener { scope.launch { fetch() } }
        // When the user comes back from this screen, onResume runs load again.
        findViewById<Button>(R.id.mhCfgLlm).setOnClickListener {
            startActivity(Intent(this, MLlmActivity::class.java))
        }
        // runCatching swallows anything load throws, so it cannot reach the scope and crash the
        // app.
        scope.launch { runCatching { load() } }
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so the first display issues two list requests.
        scope.launch { runCatching { load() } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Reads the stored token from private preferences; a missing value becomes an empty string,
     * which is still passed to the API.
     */
    private fun token(): String =
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""

    suspend fun load() {
        // Any failure, exception or otherwise, collapses to null and is shown below as a network
        // error.
        val res = runCatching { withContext(Dispatchers.IO) { ImApi.newsList(token(), industry) } }.getOrNull()
        // We are already on the main thread here, so runOnUiThread runs the block immediately.
        runOnUiThread {
            if (res == null) {
                findViewById<TextView>(R.id.mhStatus)?.text = "⚠ 网络错误"
                return@runOnUiThread
            }
            // render accepts null data and then shows an empty page.
            if (res.optBoolean("success", false)) render(res.optJSONObject("data"))
            else {
                val error = res.optString("error", "无法加载热点")
                findViewById<TextView>(R.id.mhStatus)?.text = error
                // Clears old content so items from a previous industry do not stay under the error
                // text.
                findViewById<LinearLayout>(R.id.mhBrief)?.removeAllViews()
                findViewById<LinearLayout>(R.id.mhNews)?.removeAllViews()
                findViewById<TextView>(R.id.mhEmpty)?.visibility = View.GONE
                // The LLM config button appears only when the error text contains 配置; any other
                // error hides it.
                findViewById<Button>(R.id.mhCfgLlm).visibility = if (error.contains("配置")) View.VISIBLE else View.GONE
            }
        }
    }

    suspend fun fetch() {
        // fetch suspends at withContext, so a second launch can arrive during the wait; this check
        // makes it return at once.
        if (fetching) return
        fetching = true
        findViewById<TextView>(R.id.mhStatus)?.text = "采集中，请稍候…"
        // Stays disabled until the response has been handled below.
        findViewById<Button>(R.id.mhFetch)?.isEnabled = false
        val res = runCatching { withContext(Dispatchers.IO) { ImApi.newsFetch(token(), industry) } }.getOrNull()
        runOnUiThread {
            // A failed request (null) and success=false both re-enable the button and skip render,
            // leaving the previous content on screen.
            if (res == null || !res.optBoolean("success", false)) {
                findViewById<TextView>(R.id.mhStatus)?.text =
                    if (res == null) "⚠ 网络错误" else res.optString("error", "采集失败")
                findViewById<Button>(R.id.mhFetch)?.isEnabled = true
                return@runOnUiThread
            }
            val data = res.optJSONObject("data")
            // "newsCount" takes precedence; the size of "news" is only the fallback
            val cnt = data?.let { it.optInt("newsCount", it.optJSONArray("news")?.length() ?: 0) } ?: 0
            // Example: {"newsCount":5,"news":[three items]} shows 5; without newsCount it shows 3;
            // null data shows 0.
            findViewById<TextView>(R.id.mhStatus)?.text = "✅ 已更新 $cnt 条"
            findViewById<Button>(R.id.mhFetch)?.isEnabled = true
            render(data)
        }
        // Reached only after the UI block has already run. Failed requests also get here, because
        // their errors were turned into null.
        fetching = false
    }

    private fun render(data: JSONObject?) {
        // The list is replaced only when the key is present; otherwise the previous industries
        // stay.
        if (data != null && data.has("industries")) {
            val arr = data.optJSONArray("industries") ?: JSONArray()
            industries.clear()
            for (i in 0 until arr.length()) industries.add(arr.optString(i))
        }
        // Rebuilt on every render so the highlight follows the current industry.
        bindIndustries()
        val briefLayout = findViewById<LinearLayout>(R.id.mhBrief)
        briefLayout.removeAllViews()
        val brief = data?.optJSONObject("brief")
        if (brief != null) {
            val headline = brief.optString("headline")
            if (headline.isNotBlank()) {
                briefLayout.addView(TextView(this).apply {
                    text = "📌 $headline"
                    textSize = 15f
                    setTextColor(0xFFB45309.toInt())
                    setTypeface(null, Typeface.BOLD)
                    setPadding(0, 0, 0, dp(6))
                })
            }
            val summary = brief.optString("summary")
            if (summary.isNotBlank()) briefLayout.addView(TextView(this).apply {
                text = summary
                textSize = 13f
                setTextColor(0xFF374151.toInt())
                setLineSpacing(0f, 1.4f)
                setPadding(0, 0, 0, dp(6))
            })
            renderSection(briefLayout, "🔥 要点", brief.optJSONArray("highlights"))
            renderSection(briefLayout, "📈 趋势", brief.optJSONArray("trends"))
            renderSection(briefLayout, "⚠️ 风险", brief.optJSONArray("risks"))
            renderSection(briefLayout, "💡 机会", brief.optJSONArray("opportunities"))
        }
        // Hidden when nothing was added, e.g. no brief or every field blank or empty.
        briefLayout.visibility = if (briefLayout.childCount == 0) View.GONE else View.VISIBLE

        val newsLayout = findViewById<LinearLayout>(R.id.mhNews)
        newsLayout.removeAllViews()
        // A missing news array counts as empty, so the empty label shows.
        val arr = data?.optJSONArray("news") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i)
            // A blank source shows the default label 媒体.
            val source = it.optString("source").ifBlank { "媒体" }
            val title = it.optString("title")
            val url = it.optString("url")
            val time = fmtTs(it.optString("published_at"))
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_card_white)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, dp(5), 0, dp(5)) }
            }
            val meta = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            meta.addView(TextView(this).apply {
                text = source
                textSize = 11f
                setTextColor(0xFFF97316.toInt())
                setTypeface(null, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            meta.addView(TextView(this).apply {
                text = time
                textSize = 11f
                setTextColor(0xFF9CA3AF.toInt())
                gravity = Gravity.END
            })
            val tv = TextView(this).apply {
                text = title
                textSize = 14f
                setTextColor(0xFF111827.toInt())
                setPadding(0, dp(4), 0, 0)
            }
            card.addView(meta)
            card.addView(tv)
            // Each card captures its own url; a blank one opens nothing.
            card.setOnClickListener { openLink(url) }
            newsLayout.addView(card)
        }
        val empty = findViewById<TextView>(R.id.mhEmpty)
        // The empty label shows exactly when no card was added.
        empty.visibility = if (newsLayout.childCount == 0) View.VISIBLE else View.GONE
    }

    private fun renderSection(layout: LinearLayout, title: String, arr: JSONArray?) {
        // Null or empty arrays add nothing, so no heading appears without items.
        if (arr == null || arr.length() == 0) return
        layout.addView(TextView(this).apply {
            text = title
            textSize = 13f
            setTextColor(0xFF374151.toInt())
            setTypeface(null, Typeface.BOLD)
            setPadding(0, dp(8), 0, dp(3))
        })
        for (i in 0 until arr.length()) {
            layout.addView(TextView(this).apply {
                text = "• ${arr.optString(i)}"
                textSize = 13f
                setTextColor(0xFF4B5563.toInt())
                setPadding(0, dp(2), 0, dp(2))
            })
        }
    }

    private fun openLink(url: String) {
        // Blank links are ignored silently.
        if (url.isBlank()) return
        try {
            // Any failure, such as no app handling the URI, ends in a toast instead of a crash.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) { toast("打不开链接") }
    }

    private fun bindIndustries() {
        val layout = findViewById<LinearLayout>(R.id.mhIndustries)
        layout.removeAllViews()
        // With no server list, a single button for the current industry keeps the row from being
        // empty.
        val list = if (industries.isEmpty()) listOf(industry) else industries
        for (name in list) {
            val btn = Button(this).apply {
                text = name
                textSize = 12f
                isAllCaps = false
                setPadding(dp(12), dp(6), dp(12), dp(6))
                setBackgroundResource(R.drawable.bg_card_white)
                setTextColor(if (name == industry) 0xFFF97316.toInt() else 0xFF374151.toInt())
                setOnClickListener {
                    // Sets the industry, clears the status and reloads; the row is rebuilt when
                    // that response renders.
                    industry = name
                    this@MHotActivity.findViewById<TextView>(R.id.mhStatus)?.text = ""
                    scope.launch { runCatching { load() } }
                }
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, dp(8), 0) }
            }
            layout.addView(btn)
        }
    }

    private fun fmtTs(t: String): String {
        if (t.isBlank()) return ""
        return runCatching {
            // Non-numeric text throws here and yields "". Example: 1700000000 is read as seconds
            // and multiplied by 1000; 1700000000000 is used as milliseconds.
            val l = t.toLong()
            // values above 10^10 are taken as milliseconds, the rest as seconds
            val d = if (l > 10_000_000_000L) Date(l) else Date(l * 1000)
            // Uses the device's default time zone and omits the year.
            SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(d)
        }.getOrDefault("")
    }

    /**
     * The result is truncated: at density 2.75, dp(6) is 16.5, which becomes 16.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Shown briefly; used when a link cannot be opened.
     */
    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
