/*
 * Builds a music-making screen entirely in code: it fetches option lists from the backend, then
 * lays out chip grids, text fields and a hidden player card. Each pick is stored in a field such
 * as style, voice or duration, and a chip's text colour also marks it as selected, which syncGroup
 * reads back. Lyric generation, song creation, quota lookups, classic-song search, saving and
 * downloading each run on a plain Thread and return to the UI thread through runOnUiThread. A
 * created song gets a task id that is checked until an audio URL appears; the player card then
 * loads lyrics, and a MediaPlayer is prepared only when play is tapped. Stopping the screen
 * releases the player, and destroying it also clears polling.
 */
package com.beldelin.tea.mobile.music

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import java.io.BufferedReader
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * All lateinit views except root are assigned in buildUi, which runs only after the options
 * request returns. Any code that reaches them before then would throw.
 */
class MusicActivity : Activity() {

    /**
     * Main-looper handler that runs the funnel animation frames, the playback ticker and the
     * delayed task checks. Callbacks posted here run on the UI thread, so they can touch views
     * directly.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * The pixel value is truncated toward zero. At a density of 2.75, dp(14) is 38.5 and becomes
     * 38, and dp(1) becomes 2.
     */
    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
    ).toInt()

    // 可选项（默认兜底，启动时从后端 /api/music/options 动态刷新）
    private var styles = arrayOf("流行", "古风", "摇滚", "民谣", "说唱", "电子", "爵士", "R&B", "纯音乐", "中国风")
    /**
     * These arrays are fallback option lists. buildUi replaces each one with the server's list
     * only when that list is present and non-empty.
     */
    private var instrumentsList = arrayOf("钢琴", "木吉他", "电吉他", "贝斯", "架子鼓", "弦乐", "古筝", "二胡")
    private var voicesList = arrayOf("女声", "男声", "童声", "合唱", "纯音乐")
    /**
     * Values are in seconds. Chips show them with an "s" suffix, so 180 becomes "180s", and the
     * click callbacks strip the suffix to get the number back.
     */
    private var durationsList = intArrayOf(30,60,90,120,150,180,210,240,270,300)
    private var introsList = intArrayOf(0,2,4,6,8,10,12,15)
    /**
     * Fractional values go through fmt for their labels, so 2.0 shows as "2s" and 1.5 as "1.5s".
     * The isOn comparison uses the same formatting.
     */
    private var interludesList = doubleArrayOf(0.0,0.5,1.0,1.5,2.0,2.5,3.0)
    private var outrosList = intArrayOf(0,8,12,15,20,25,30,35,40)
    /**
     * Outro has no branch in syncGroup, so only its chip callback changes it.
     */
    private var outro = 20
    // 经典老歌（从后端曲库动态拉取）
    private val classicTitles = ArrayList<String>()
    /**
     * Parallel to classicTitles: index i in both lists describes the same song from the options
     * response.
     */
    private val classicArtists = ArrayList<String>()
    /**
     * Holds the position of the pick within the last search result, not an index into
     * classicTitles.
     */
    private var classicIdx = -1        // -1 = 未选，纯原创
    private var classicTitle = ""
    private var classicArtist = ""
    /**
     * Replaced by the server's adaptLevels when that array is non-empty.
     */
    private var adaptLevels = intArrayOf(70, 80, 90)   // 改编程度档位（后端下发）

    /**
     * Holds only the part of the model chip label after its last space, for example "v4.0".
     */
    private var model = "v4.0"
    private var style = "流行"
    private var voice = "女声"
    private var duration = 180
    private var intro = 8
    private var interlude = 2.0
    /**
     * Instruments are kept in tap order, and instText joins them in that order.
     */
    private val instruments = ArrayList<String>()

    /**
     * Internal, so other classes in this module can see it. poll sets both fields before the first
     * check is scheduled, and onDestroy clears polling.
     */
    internal var polling = false
    internal var currentTask = ""

    private lateinit var root: LinearLayout
    private lateinit var themeEt: EditText
    private lateinit var lyricsEt: EditText
    internal lateinit var statusTv: TextView
    private lateinit var classicTv: TextView    // 已选经典老歌
    /**
     * 0 means no adaptation level has been chosen. Picking a classic song raises it to 80 if it is
     * still 0.
     */
    private var adapt = 0                   // 改编程度
    /**
     * Read on every tick of the funnel runnable, which stops itself once this is false.
     */
    private var funnelRun = false
    private lateinit var spinner: ProgressBar
    private lateinit var funnelTv: TextView
    /**
     * Nullable so applyQuota can skip the label and button if they do not exist yet.
     */
    private var quotaTv: TextView? = null
    private var songBtn: TextView? = null
    private var quotaLoaded = false
    /**
     * Starts true, so songs can still be created before the quota reply arrives or when that
     * request fails.
     */
    private var quotaAllowed = true
    private var quotaReason: String = ""
    private lateinit var authorEt: EditText
    private lateinit var composerEt: EditText
    private lateinit var singerEt: EditText
    internal lateinit var dlBtn: Button
    /**
     * Chip registry mapping group key to chip label to view. select and current each walk the
     * entries of one group.
     */
    private val groups = HashMap<String, HashMap<String, TextView>>()

    /**
     * Small factory for styled text views, used for headings, hints and the status and time
     * labels.
     */
    private fun label(t: String, sp: Int, c: Int, bold: Boolean): TextView {
        val v = TextView(this); v.text = t; v.textSize = sp.toFloat(); v.setTextColor(c)
        if (bold) v.setTypeface(null, android.graphics.Typeface.BOLD); return v
    }

    /**
     * A selected chip gets a blue fill and white text, an unselected one a white fill and dark
     * text. current() finds the selected chip by that white text, so changing these colours
     * changes how selection is read.
     */
    private fun paintChip(v: TextView, on: Boolean) {
        val bg = GradientDrawable(); bg.cornerRadius = dp(14).toFloat()
        bg.setColor(Color.parseColor(if (on) "#1E88E5" else "#FFFFFF"))
        bg.setStroke(dp(1), Color.parseColor(if (on) "#1E88E5" else "#DDE3EA"))
        v.background = bg
        v.setTextColor(Color.parseColor(if (on) "#FFFFFF" else "#37474F"))
    }

    /**
     * If two chips in one group share a label, the later one replaces the earlier in the registry,
     * and only the later view is then repainted or read.
     */
    private fun reg(group: String, name: String, v: TextView) {
        groups.getOrPut(group) { HashMap() }[name] = v
    }

    /**
     * Repaints every chip in the group and lights only the one whose label equals name. An unknown
     * group or label leaves everything unlit or unchanged.
     */
    private fun select(group: String, name: String) {
        groups[group]?.forEach { (n, v) -> paintChip(v, n == name) }
    }

    /**
     * Heading row with a 16dp top gap. The grey hint is appended only when it is non-empty.
     */
    private fun sectionTitle(t: String, hint: String): LinearLayout {
        val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL
        row.gravity = android.view.Gravity.CENTER_VERTICAL
        val p = LinearLayout.LayoutParams(-1, -2); p.topMargin = dp(16)
        row.layoutParams = p
        row.addView(label(t, 14, Color.parseColor("#0D47A1"), true))
        if (hint.isNotEmpty()) row.addView(label("  $hint", 11, Color.parseColor("#90A4AE"), false))
        return row
    }

    /**
     * Lays items out four per row as equal-weight chips and registers each one under group. With
     * 10 styles this gives rows of 4, 4 and 2, and each chip in the last row takes half the width
     * because every chip has weight 1.
     */
    private fun grid(
        parent: LinearLayout, group: String, items: List<String>,
        isOn: (String) -> Boolean, multi: Boolean, onPick: (String) -> Unit
    ) {
        var row: LinearLayout? = null
        items.forEachIndexed { i, s ->
            if (i % 4 == 0) {
                row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                val lp = LinearLayout.LayoutParams(-1, -2); lp.topMargin = dp(6)
                parent.addView(row, lp)
            }
            val tv = TextView(this).apply {
                text = s
                // Labels longer than four characters drop from 12sp to 10sp so they fit on one
                // line inside a quarter-width chip.
                textSize = if (s.length > 4) 10f else 12f   // 长词自动缩小
                gravity = android.view.Gravity.CENTER
                setPadding(dp(2), dp(8), dp(2), dp(8))
                maxLines = 1
                paintChip(this, isOn(s))
            }
            val lp = LinearLayout.LayoutParams(0, -2, 1f); lp.leftMargin = dp(3); lp.rightMargin = dp(3)
            // row is never null here, because index 0 always creates a row before any chip is
            // added.
            row!!.addView(tv, lp)
            reg(group, s, tv)
            // On a tap, onPick first updates the field, then the chip or group is repainted, then
            // syncGroup reads the lit chip back into the field.
            tv.setOnClickListener {
                onPick(s)
                // Multi-select chips repaint only themselves from isOn. Single-select taps repaint
                // the whole group through select.
                if (multi) paintChip(tv, isOn(s)) else select(group, s)
                syncGroup(group)
            }
        }
    }

    /**
     * Only the groups listed here are read back from chip colours; adapts, insts and outros depend
     * on their onPick callbacks alone. For durs, a lit "120s" becomes "120" and then 120. If no
     * chip is lit, the fallback is the current value in the same format, so the field does not
     * change.
     */
    private fun syncGroup(g: String) {
        when (g) {
            "styles" -> style = current("styles", style)
            "voices" -> voice = current("voices", voice)
            "models" -> model = current("models", "音潮 $model").substringAfterLast(' ')
            "durs"   -> duration = current("durs", "${duration}s").replace("s", "").toIntOrNull() ?: duration
            "intros" -> intro = current("intros", "${intro}s").replace("s", "").toIntOrNull() ?: intro
            "inters" -> interlude = current("inters", "${fmt(interlude)}s").replace("s", "").toDoubleOrNull() ?: interlude
        }
    }

    /**
     * Returns the label of the first chip in the group with white text. HashMap order is not
     * fixed, but single-select groups only ever have one lit chip.
     */
    private fun current(g: String, fallback: String): String {
        groups[g]?.forEach { (n, v) -> if (v.currentTextColor == Color.WHITE) return n }
        return fallback
    }

    /**
     * Whole numbers are printed without ".0" (3.0 gives "3"); other values use their normal string
     * form (2.5 gives "2.5").
     */
    private fun fmt(x: Double): String = if (x == x.toInt().toDouble()) x.toInt().toString() else x.toString()

    /**
     * Builds the frame: a fixed top bar above a scroll view that fills the rest of the screen. The
     * root inside the scroll view holds placeholder labels until buildUi clears it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#F4F7FB"))
            setPadding(dp(12), dp(16), dp(12), dp(28))
        }
        scroll.addView(root)
        // 顶栏：返回 + 标题
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#F4F7FB"))
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dp(6), dp(8), dp(8), dp(8))
        }
        val back = TextView(this).apply {
            text = "‹ 返回"; textSize = 16f; setTextColor(Color.parseColor("#1976D2"))
            setPadding(dp(10), dp(8), dp(16), dp(8)); isClickable = true
            // Back closes the screen, and onStop then releases any player.
            setOnClickListener { finish() }
        }
        bar.addView(back)
        bar.addView(TextView(this).apply {
            text = "🎵 音乐制作"; textSize = 17f
            setTextColor(Color.parseColor("#0D47A1")); setTypeface(null, android.graphics.Typeface.BOLD)
        })
        wrap.addView(bar, LinearLayout.LayoutParams(-1, -2))
        // Height 0 with weight 1 gives the scroll view all the height left under the bar.
        wrap.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(wrap)

        root.addView(label("AI 音乐工坊", 22, Color.parseColor("#0D47A1"), true))
        root.addView(label("DeepSeek 智能作词 · 音潮大模型谱曲 · 专业编曲", 12, Color.parseColor("#90A4AE"), false))
        // Loading label shown while the options request runs. buildUi's removeAllViews deletes it.
        root.addView(label("加载配置中…", 13, Color.parseColor("#1E88E5"), true))

        // 后台拉取动态配置（失败则用默认兜底），完成后构建界面
        Thread {
            // Any failure, including a reply that is not JSON, gives null, and buildUi then keeps
            // every fallback list.
            val opts = try { httpGet("/api/music/options") } catch (e: Throwable) { null }
            // buildUi runs first, so quotaTv and songBtn exist when applyQuota later runs on this
            // same UI thread.
            runOnUiThread { buildUi(opts); refreshQuota() }
        }.start()
    }

    // ======== 动态配置解析（带兜底） ========
    private fun arr(o: JSONObject?, key: String, def: Array<String>): List<String> {
        // Returns the default when the response, its data object or the key is missing, or when
        // the array is empty. Entries that are not strings take their string form through
        // optString.
        val a = o?.optJSONObject("data")?.optJSONArray(key) ?: return def.toList()
        val l = ArrayList<String>(); for (i in 0 until a.length()) l.add(a.optString(i))
        return if (l.isEmpty()) def.toList() else l
    }

    private fun ints(o: JSONObject?, key: String, def: IntArray): IntArray {
        val a = o?.optJSONObject("data")?.optJSONArray(key) ?: return def
        // Entries that cannot be read as ints get the sentinel and are skipped. If nothing is
        // left, the default is returned.
        val l = ArrayList<Int>(); for (i in 0 until a.length()) { val v = a.optInt(i, Int.MIN_VALUE); if (v != Int.MIN_VALUE) l.add(v) }
        return if (l.isEmpty()) def else l.toIntArray()
    }

    private fun doubles(o: JSONObject?, key: String, def: DoubleArray): DoubleArray {
        val a = o?.optJSONObject("data")?.optJSONArray(key) ?: return def
        // Same as ints, for fractional values: unreadable entries are skipped, and an empty result
        // falls back to the default.
        val l = ArrayList<Double>(); for (i in 0 until a.length()) { val v = a.optDouble(i, Double.MIN_VALUE); if (v != Double.MIN_VALUE) l.add(v) }
        return if (l.isEmpty()) def else l.toDoubleArray()
    }

    /**
     * Builds the whole form from the options reply. The option arrays are replaced first because
     * the chip grids below are built from them.
     */
    private fun buildUi(o: JSONObject?) {
        // Removes the loading placeholders added in onCreate before the real form is added.
        root.removeAllViews()
        // 用后端动态配置覆盖默认（失败则保留默认兜底）
        styles = arr(o, "styles", styles).toTypedArray()
        instrumentsList = arr(o, "instruments", instrumentsList).toTypedArray()
        voicesList = arr(o, "voices", voicesList).toTypedArray()
        durationsList = ints(o, "durations", durationsList)
        introsList = ints(o, "intros", introsList)
        interludesList = doubles(o, "interludes", interludesList)
        outrosList = ints(o, "outros", outrosList)

        root.addView(label("AI 音乐工坊", 22, Color.parseColor("#0D47A1"), true))
        root.addView(label("DeepSeek 智能作词 · 音潮大模型谱曲 · 专业编曲", 12, Color.parseColor("#90A4AE"), false))

        // —— 歌曲主题
        root.addView(sectionTitle("歌曲主题", "描述画面与故事"))
        themeEt = EditText(this).apply {
            hint = "例如：夏天的海边，青春、自由与怀念"
            textSize = 14f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setBackgroundColor(Color.WHITE); setPadding(dp(12), dp(12), dp(12), dp(12)); maxLines = 4
        }
        root.addView(themeEt)

        // —— 经典老歌改编：选一首经典，音潮翻唱
        // 经典老歌热门（后端下发），选后写入音潮创作 prompt，按改编程度近似重演
        val cj = o?.optJSONObject("data")?.optJSONArray("classicSongs")
        // Each object entry adds one title and one artist at the same position. Non-object entries
        // are skipped, so the two lists stay aligned.
        cj?.let { ca -> for (i in 0 until ca.length()) { val c = ca.optJSONObject(i); if (c != null) { classicTitles.add(c.optString("title")); classicArtists.add(c.optString("artist")) } } }
        val al = o?.optJSONObject("data")?.optJSONArray("adaptLevels")
        // Levels are read with optInt, so a non-numeric entry becomes 0 instead of being dropped.
        if (al != null && al.length() > 0) { val ls = ArrayList<Int>(); for (i in 0 until al.length()) { ls.add(al.optInt(i)) }; if (ls.isNotEmpty()) adaptLevels = ls.toIntArray() }
        // classicTv is assigned only inside this block, and only the button created here leads to
        // code that writes to it.
        if (classicTitles.isNotEmpty()) {
            root.addView(sectionTitle("经典老歌改编", "选一首经典老歌，改编成全新版本"))
            classicTv = label("未选择（可选）", 13, Color.parseColor("#546E7A"), false)
            root.addView(classicTv)
            val searchBtn = TextView(this).apply { text = "🎼  选择经典老歌"; textSize = 13f; setTextColor(Color.WHITE); gravity = android.view.Gravity.CENTER; setPadding(0, dp(10), 0, dp(10))
                background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.parseColor("#6A1B9A"), Color.parseColor("#8E24AA"))).apply { cornerRadius = dp(10).toFloat() } }
            root.addView(searchBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
            searchBtn.setOnClickListener { searchClassic() }
            root.addView(sectionTitle("改编程度", "保留原曲意境的百分比"))
            // adapt starts at 0, so no level chip is lit unless one of the levels is 0. The
            // callback strips "%" to get the number.
            grid(root, "adapts", adaptLevels.map { "$it%" }, { it == "${adapt}%" }, false) { adapt = it.replace("%", "").toInt() }
        }

        // —— 音乐风格
        root.addView(sectionTitle("音乐风格", "共 ${styles.size} 种 · 单选"))
        // The hint counts the list actually received, so ten fallback styles show as 10.
        grid(root, "styles", styles.toList(), { it == style }, false) { style = it }

        // —— 乐器（多选）
        root.addView(sectionTitle("乐器", "共 ${instrumentsList.size} 种 · 多选"))
        // Multi-select toggle: a second tap removes the instrument, and the chip repaints from the
        // list's contents.
        grid(root, "insts", instrumentsList.toList(), { instruments.contains(it) }, true) {
            if (instruments.contains(it)) instruments.remove(it) else instruments.add(it)
        }

        // —— 人声
        root.addView(sectionTitle("人声", "单选"))
        grid(root, "voices", voicesList.toList(), { it == voice }, false) { voice = it }

        // —— 时长 / 前奏 / 间奏
        root.addView(sectionTitle("歌曲时长", "秒 · 主流 2–5 分钟"))
        // The label and the isOn check use the same "${n}s" form, so the configured duration
        // lights the chip with the same number.
        grid(root, "durs", durationsList.map { "${it}s" }, { it == "${duration}s" }, false) { duration = it.replace("s", "").toInt() }
        root.addView(sectionTitle("前奏时长", "秒"))
        grid(root, "intros", introsList.map { "${it}s" }, { it == "${intro}s" }, false) { intro = it.replace("s", "").toInt() }
        root.addView(sectionTitle("段落间隔", "秒 · 主歌/副歌之间的纯音乐间歇"))
        grid(root, "inters", interludesList.map { "${fmt(it)}s" }, { it == "${fmt(interlude)}s" }, false) { interlude = it.replace("s", "").toDoubleOrNull() ?: interlude }
        root.addView(sectionTitle("曲末纯音乐", "秒 · 尾奏，人声结束后继续演奏"))
        grid(root, "outros", outrosList.map { "${it}s" }, { it == "${outro}s" }, false) { outro = it.replace("s", "").toInt() }

        // —— 制作人员
        root.addView(sectionTitle("制作人员", "作词 / 作曲 / 演唱"))
        val mRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        root.addView(mRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        authorEt = EditText(this).apply { hint = "作词"; textSize = 12f; setBackgroundColor(Color.WHITE) }
        composerEt = EditText(this).apply { hint = "作曲"; textSize = 12f; setBackgroundColor(Color.WHITE) }
        singerEt = EditText(this).apply { hint = "演唱"; textSize = 12f; setBackgroundColor(Color.WHITE) }
        // All three credit fields get width 0 and weight 1, so they share the row equally.
        for (e in listOf(authorEt, composerEt, singerEt)) {
            val lp = LinearLayout.LayoutParams(0, -2, 1f); lp.leftMargin = dp(3); lp.rightMargin = dp(3)
            mRow.addView(e, lp)
        }

        // —— 歌词 + 生成歌词（DeepSeek）
        root.addView(sectionTitle("歌词", "由 DeepSeek 生成，可手动修改"))
        // —— 生成歌词按钮（居中）
        val lyricBtn = TextView(this).apply {
            text = "✦  DEEPSEEK  AI 作词引擎  ✦"
            textSize = 13f; setTextColor(Color.WHITE); gravity = android.view.Gravity.CENTER
            setPadding(0, dp(12), 0, dp(12))
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#0D47A1"), Color.parseColor("#1E88E5"), Color.parseColor("#00ACC1"))
            ).apply { cornerRadius = dp(12).toFloat() }
        }
        root.addView(lyricBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        lyricBtn.setOnClickListener { genLyric() }
        lyricsEt = EditText(this).apply {
            hint = "歌词（可留空，音潮将依据提示词生成）"
            textSize = 13f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setBackgroundColor(Color.WHITE); setPadding(dp(12), dp(12), dp(12), dp(12)); minLines = 6
        }
        root.addView(lyricsEt, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })

        // —— 模型
        root.addView(sectionTitle("生成模型", ""))
        // A chip is lit when its label ends with the stored version, so "v4.0" lights the first
        // chip.
        grid(root, "models", listOf("音潮 v4.0", "音潮 v3.5"), { it.endsWith(model) }, false) { model = it.substringAfterLast(' ') }

        // —— 状态 + 漏斗进度
        val statusRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        root.addView(statusRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        // INVISIBLE keeps the 22dp slot in place, so the status text does not jump when the
        // spinner appears.
        spinner = ProgressBar(this); spinner.visibility = View.INVISIBLE
        statusRow.addView(spinner, LinearLayout.LayoutParams(dp(22), dp(22)))
        funnelTv = label("", 18, Color.parseColor("#1E88E5"), true); statusRow.addView(funnelTv)
        // Shared by every background operation for progress and errors; whichever result arrives
        // last is what the user sees.
        statusTv = label("", 13, Color.parseColor("#37474F"), false); statusRow.addView(statusTv)
        // 额度提示：本月剩余 X/Y 首
        quotaTv = label("", 12, Color.parseColor("#00897B"), true)
        root.addView(quotaTv, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })

        // 生成按钮
        val songBtn = TextView(this).apply {
            text = "🎵  生成歌曲"; textSize = 16f; setTextColor(Color.WHITE)
            gravity = android.view.Gravity.CENTER; setPadding(0, dp(14), 0, dp(14))
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#E65100"), Color.parseColor("#F57C00"))
            ).apply { cornerRadius = dp(12).toFloat() }
        }
        root.addView(songBtn, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        // Stored in the field so applyQuota can enable or dim it. The local val shadows the field
        // name inside this function.
        this.songBtn = songBtn
        songBtn.setOnClickListener { genSong() }

        // —— 完成后下载按钮（生成成功才显示，点击下载到手机）
        dlBtn = Button(this).apply {
            text = "⬇ 下载到手机"
            background = GradientDrawable().apply { cornerRadius = dp(12).toFloat(); setColor(Color.parseColor("#00897B")) }
            setTextColor(Color.WHITE); visibility = View.GONE
        }
        root.addView(dlBtn, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(10) })
        dlBtn.setOnClickListener { downloadAudio() }

        // —— 播放器卡（生成成功后显示）
        playerCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(16), dp(14), dp(14))
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(Color.WHITE); setStroke(dp(1), Color.parseColor("#E3EAF2"))
            }
            // Setting elevation is wrapped so a failure here cannot stop the rest of the card from
            // being built.
            try { elevation = dp(3).toFloat() } catch (_: Throwable) {}
            visibility = View.GONE
        }
        root.addView(playerCard, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })

        // The title is limited to one line and ends with an ellipsis when it is too long.
        cardTitle = label("未命名歌曲", 19, Color.parseColor("#1A237E"), true).apply { gravity = android.view.Gravity.CENTER }; cardTitle.maxLines = 1; cardTitle.ellipsize = TextUtils.TruncateAt.END; playerCard.addView(cardTitle)
        cardMeta = label("", 12, Color.parseColor("#90A4AE"), false).apply { gravity = android.view.Gravity.CENTER }
        playerCard.addView(cardMeta, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })

        val coverRow = LinearLayout(this).apply { gravity = android.view.Gravity.CENTER_HORIZONTAL }
        playerCard.addView(coverRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        // 150dp square cover; startCoverSpin and stopCoverSpin turn and hold its rotation.
        cover = VinylView(this); coverRow.addView(cover, LinearLayout.LayoutParams(dp(150), dp(150)))

        // 同步卡拉OK歌词（带时间戳自动滚动）
        lyricsView = LyricView(this)
        playerCard.addView(lyricsView, LinearLayout.LayoutParams(-1, dp(200)).apply { topMargin = dp(10) })
        // 点歌词行，跳到对应时间（有时间戳按时间精确跳；无则按比例跳）
        lyricsView.onLineClick = { seekToLine(it) }

        // 进度条 + 时间
        val seekRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER_VERTICAL }
        playerCard.addView(seekRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        timeCur = label("00:00", 11, Color.parseColor("#546E7A"), false); seekRow.addView(timeCur)
        seekBar = SeekBar(this); seekRow.addView(seekBar, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(8); rightMargin = dp(8) })
        timeTot = label("00:00", 11, Color.parseColor("#546E7A"), false); seekRow.addView(timeTot)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // While the user drags, only the time label follows the thumb. The player moves only
            // when the drag ends.
            override fun onProgressChanged(sb: SeekBar?, p: Int, fromUser: Boolean) { if (fromUser) try { timeCur.text = mmss(p) } catch (_: Throwable) {} }
            // Set for the whole drag so the ticker stops overwriting the thumb position and the
            // time labels.
            override fun onStartTrackingTouch(sb: SeekBar?) { seeking = true }
            // Seeks to the released position. With no player, the call is skipped.
            override fun onStopTrackingTouch(sb: SeekBar?) { seeking = false; try { player?.seekTo(sb?.progress ?: 0) } catch (_: Throwable) {} }
        })

        // 控制行：重播 | 播放暂停 | 占位
        val ctrl = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = android.view.Gravity.CENTER }
        playerCard.addView(ctrl, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        // Replay is 46dp and play/pause is 64dp; the larger size also gets the larger glyph in
        // circleButton.
        replayBtn = circleButton("↺", 46, "#E3F2FD", "#0D47A1")
        replayBtn.setOnClickListener { replay() }; ctrl.addView(replayBtn)
        ctrl.addView(View(this), LinearLayout.LayoutParams(dp(24), 1))
        playPauseBtn = circleButton("▶", 64, "#0D47A1", "#FFFFFF")
        playPauseBtn.setOnClickListener { togglePlay() }; ctrl.addView(playPauseBtn)
        ctrl.addView(View(this), LinearLayout.LayoutParams(dp(24), 1))
        // 占位（与重播对称，保持播放按钮居中）
        ctrl.addView(View(this).apply { alpha = 0f }, LinearLayout.LayoutParams(dp(46), 1))
    }

    // —— 经典老歌选择：空关键字拉取列表，可关键字搜索
    private fun searchClassic() { doClassicSearch("") }   // 关键字留空
    /**
     * Asks for a keyword and runs a new search with the trimmed text.
     */
    private fun promptClassicSearch() {
        val et = EditText(this).apply { hint = "输入歌名 / 歌手关键词（曲库 3000+ 首）" }
        AlertDialog.Builder(this).setTitle("🔍 搜索经典老歌").setView(et)
            .setPositiveButton("搜索") { _, _ -> doClassicSearch(et.text.toString().trim()) }
            .setNegativeButton("取消", null).show()
    }
    /**
     * Requests up to 50 songs matching the keyword and shows them in a pick list. The funnel
     * animation runs until the reply or error is handled on the UI thread.
     */
    private fun doClassicSearch(kw: String) {
        statusTv.text = "搜索曲库中…"; startFunnel()
        Thread {
            try {
                val path = "/api/music/classic-songs?size=50&q=" + URLEncoder.encode(kw, "UTF-8")
                val d = httpGet(path).optJSONObject("data")
                val arr = d?.optJSONArray("items")
                val ts = ArrayList<String>(); val ar = ArrayList<String>()
                // Titles and artists are collected into parallel lists so a dialog index maps to
                // both.
                if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { ts.add(it.optString("title")); ar.add(it.optString("artist")) }
                runOnUiThread {
                    stopFunnel()
                    statusTv.text = "曲库匹配到 ${ts.size} 首"
                    // With no matches, no dialog opens; the status line already reads 0.
                    if (ts.isEmpty()) { toast("未找到歌曲，换个关键词试试"); return@runOnUiThread }
                    // Each row reads "title — artist", taken from the same index in both lists.
                    val items = ts.mapIndexed { i, t -> "$t — ${ar[i]}" }.toTypedArray()
                    AlertDialog.Builder(this).setTitle("🎵 经典曲库（${ts.size} 首）").setItems(items) { _, w ->
                        classicTitle = ts[w]; classicArtist = ar[w]; classicIdx = w
                        // A first pick with no level chosen defaults to 80%.
                        if (adapt == 0) adapt = 80
                        classicTv.text = "已选：《${ts[w]}》${ar[w]}"
                        // Lights the matching level chip, but only when that level exists among
                        // the received levels.
                        select("adapts", "${adapt}%")
                    }.setPositiveButton("🔍 搜索") { _, _ -> promptClassicSearch() }.setNegativeButton("取消", null).show()
                }
            } catch (e: Throwable) { runOnUiThread { stopFunnel(); toast("搜索失败：" + (e.message ?: "")) } }
        }.start()
    }

    // —— 漏斗进度动画（生成中循环切换帧）
    private fun startFunnel() {
        funnelRun = true; spinner.visibility = View.VISIBLE
        val frames = arrayOf("▽", "▼", "▼▽", "◇", "◈")
        val r = object : Runnable {
            var i = 0
            override fun run() {
                // On the first tick after stopFunnel, the spinner is hidden and the frame cleared,
                // so the visual stop can lag by up to 350ms.
                if (!funnelRun) { spinner.visibility = View.INVISIBLE; funnelTv.text = ""; return }
                // The counter keeps growing, and the modulo picks the frame: ticks 0 to 4 show
                // frames 0 to 4, then tick 5 shows frame 0 again.
                funnelTv.text = frames[i % frames.size]; i++
                handler.postDelayed(this, 350)
            }
        }
        handler.post(r)
    }
    /**
     * Only clears the flag; the running animation notices it on its next tick.
     */
    internal fun stopFunnel() { funnelRun = false }

    /**
     * Toast failures are swallowed, so callers never need to guard this call.
     */
    private fun toast(s: String) { try { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() } catch (_: Throwable) {} }

    // 拉取额度（GET /api/music/access），刷新界面提示
    private fun refreshQuota() {
        Thread {
            try {
                val d = httpGet("/api/music/access").optJSONObject("data") ?: return@Thread
                val allowed = d.optBoolean("allowed", true)
                val used = d.optInt("used", 0)
                val limit = d.optInt("limit", 0)
                val remaining = d.optInt("remaining", 0)
                val tierName = d.optString("tierName", "")
                val reason = d.optString("reason", "")
                runOnUiThread { applyQuota(allowed, used, limit, remaining, tierName, reason) }
            } catch (_: Throwable) {}
        }.start()
    }

    /**
     * The flag and reason are stored before any display checks, so genSong's gate works even when
     * no quota line is shown.
     */
    private fun applyQuota(allowed: Boolean, used: Int, limit: Int, remaining: Int, tierName: String, reason: String) {
        try {
        quotaLoaded = true; quotaAllowed = allowed; quotaReason = reason
        // A limit of 0 or less shows nothing and leaves the song button as it is.
        if (limit <= 0) return   // 无限额度/不限制，不显示
        val q = quotaTv ?: return
        val btn = songBtn
        // Runs when the server says not allowed or when the remaining count is 0 or less. A zero
        // count disables the button even if quotaAllowed stays true.
        if (!allowed || remaining <= 0) {
            q.text = (reason.ifBlank { "本月已用完 ${limit} 首额度，升级会员可继续制作" })
            q.setTextColor(Color.parseColor("#D32F2F"))
            if (btn != null) { btn.isEnabled = false; btn.alpha = 0.5f }
        } else {
            // With limit 10, remaining 3 and tier "A", the label reads "A · 本月剩余 3/10 首". A blank
            // tier or the logged-out name adds no prefix.
            val tier = if (tierName.isNotBlank() && tierName != "未登录") "$tierName · " else ""
            q.text = "${tier}本月剩余 ${remaining}/${limit} 首"
            q.setTextColor(Color.parseColor("#00897B"))
            if (btn != null) { btn.isEnabled = true; btn.alpha = 1f }
        }
        } catch (_: Throwable) {}
    }

    // ======== 后端请求（带鉴权 token，从 App 首选项读取） ========
    private fun token(): String {
        // 在首选项中查找 JWT 形式的值
        val all = getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).all
        // Scans every value in this preference file and returns the first string longer than 40
        // characters with the token prefix. The order follows the map, so if several values match,
        // which one wins is not fixed. With no match the result is "".
        for ((_, v) in all) {
            val s = v?.toString() ?: continue
            if (s.length > 40 && s.startsWith("eyJ")) return s
        }
        return ""
    }

    /**
     * A null stream gives "{}", so callers parse an empty object and optBoolean("success") reads
     * false. Lines are joined without separators, which does not change JSON.
     */
    private fun readAll(ins: InputStream?): String {
        if (ins == null) return "{}"
        val r = BufferedReader(InputStreamReader(ins, "UTF-8"))
        try {
            val sb = StringBuilder(); var line = r.readLine()
            while (line != null) { sb.append(line); line = r.readLine() }
            return sb.toString()
        } finally { r.close() }
    }

    /**
     * Sends the body as UTF-8 JSON with the bearer token. The connect timeout is 20s and the read
     * timeout 180s, and the call blocks, so it must run off the UI thread.
     */
    private fun httpPost(path: String, body: JSONObject): JSONObject {
        val url = URL("https://music-api.example" + path)
        val conn = (url.openConnection() as HttpURLConnection).also {
            it.requestMethod = "POST"; it.doOutput = true
            it.connectTimeout = 20000; it.readTimeout = 180000
            it.setRequestProperty("Content-Type", "application/json")
            it.setRequestProperty("Authorization", "Bearer ${token()}")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        // Status 400 or above reads the error stream, so a server error body reaches the caller. A
        // body that is not JSON throws from JSONObject, and the caller's catch handles it.
        val txt = readAll(if (conn.responseCode >= 400) conn.errorStream else conn.inputStream)
        return JSONObject(txt)
    }

    /**
     * Blocking GET with a 40s read timeout. Error statuses are handled as in httpPost.
     */
    internal fun httpGet(path: String): JSONObject {
        val url = URL("https://music-api.example" + path)
        val conn = (url.openConnection() as HttpURLConnection).also {
            it.connectTimeout = 20000; it.readTimeout = 40000
            it.setRequestProperty("Authorization", "Bearer ${token()}")
        }
        val txt = readAll(if (conn.responseCode >= 400) conn.errorStream else conn.inputStream)
        return JSONObject(txt)
    }

    // 乐器工具（多选拼接）
    private fun instText(): String = if (instruments.isEmpty()) "" else instruments.joinToString("、")

    // —— 生成歌词（基于主题，DeepSeek）——
    private fun genLyric() {
        val theme = themeEt.text.toString().trim()
        // A theme is required here, unlike genSong, which also accepts lyrics alone.
        if (theme.isEmpty()) { toast("请先填写歌曲主题"); return }
        statusTv.text = "DeepSeek 正在作词…"; startFunnel()
        Thread {
            try {
                val req = JSONObject()
                    .put("prompt", theme).put("style", style).put("mood", "")
                    .put("instruments", instText()).put("voice", voice)
                    .put("duration", duration).put("intro", intro)
                    .put("interlude", fmt(interlude)).put("outro", outro)
                val r = httpPost("/api/music/lyric", req)
                runOnUiThread {
                    stopFunnel()
                    if (r.optBoolean("success")) {
                        val data = r.optJSONObject("data")
                        val ly = data?.optString("lyric").orEmpty()
                        lyricsEt.setText(ly)
                        val ti = data?.optString("title").orEmpty()
                        statusTv.text = "✓ 歌词已生成" + (if (ti.isNotEmpty()) "（《$ti》）" else "")
                        // Fills the lyricist field only when it is blank, so a name the user typed
                        // is kept.
                        if (authorEt.text.isNullOrBlank()) authorEt.setText("DeepSeek AI")
                    } else {
                        statusTv.text = "作词失败：" + r.optString("error", "未知错误")
                    }
                }
            } catch (e: Throwable) { runOnUiThread { stopFunnel(); statusTv.text = "作词失败：" + (e.message ?: "") } }
        }.start()
    }

    // —— 拼接完整 Prompt（喂给音潮，确保歌曲结构符合主题）——
    private fun buildYinchaoPrompt(): String {
        val sb = StringBuilder()
        // 经典改编：改编程度 N%（保留原曲意境的百分比）。
        if (classicTitle.isNotEmpty()) {
            sb.append("改编经典老歌《").append(classicTitle).append("》（").append(classicArtist).append("），模仿度 ").append(adapt).append("%；")
            sb.append("要求：保留原曲 ").append(adapt).append("% 的旋律走向与情感基调，前奏长度、段落之间的间隔、歌曲总时长均按原曲比例（")
              .append(adapt).append("%）还原，歌词为全新重构，编曲在还原 ").append(adapt).append("% 的基础上重新演绎；")
        }
        sb.append("风格：").append(style).append("；")
        if (instruments.isNotEmpty()) sb.append("乐器：").append(instText()).append("；")
        sb.append("人声：").append(voice).append("；时长：约").append(duration).append("秒；")
        // 约束结构与段落间隔（关键：人声不能把前奏/间隔/纯音乐侵占掉）
        sb.append("歌曲结构（严格遵循真实歌曲编曲）：")
            .append("前奏 ").append(intro).append(" 秒纯音乐，人声不得在前奏结束前进入；")
            .append("主歌与副歌之间加 ").append(fmt(interlude)).append(" 秒纯音乐间奏；")
            .append("曲末留 ").append(outro).append(" 秒纯音乐尾奏，人声结束后乐器继续演奏渐弱收尾；")
            .append("整体要有起承转合，副歌情绪递进，结尾自然收束；")
        // Each credit is added only when its field is non-blank after trimming.
        val au = authorEt.text.toString().trim(); if (au.isNotEmpty()) sb.append("作词：").append(au).append("；")
        val co = composerEt.text.toString().trim(); if (co.isNotEmpty()) sb.append("作曲：").append(co).append("；")
        val sg = singerEt.text.toString().trim(); if (sg.isNotEmpty()) sb.append("演唱：").append(sg).append("；")
        sb.append("主题：").append(themeEt.text.toString().trim())
        // Capped at 3000 characters. The theme comes last, so a long prompt loses the end of the
        // theme first.
        return sb.toString().take(3000)
    }

    // —— 生成歌曲（音潮）→ 轮询 → 播放 ——
    private fun genSong() {
        // 额度检查：本月用完则提示并阻止制作
        if (!quotaAllowed) { toast(quotaReason.ifBlank { "本月额度已用完，升级会员可继续制作" }); return }
        // Checks the stored quota flag, which starts true and is set by applyQuota.
        val theme = themeEt.text.toString().trim()
        val lyric = lyricsEt.text.toString().trim()
        // Either a theme or lyrics is enough; both empty stops the request before any network
        // call.
        if (theme.isEmpty() && lyric.isEmpty()) { toast("请填写主题或歌词"); return }
        statusTv.text = "正在提交音潮大模型…"; startFunnel()
        // The previous song's URL, save flag and server lyrics are cleared so old results cannot
        // show with the new task.
        playUrl = ""
        dlBtn.visibility = View.GONE   // 下载按钮隐藏，等生成成功再显示
        savedWork = false
        resultLyrics = ""
        // 新一轮生成：释放上一首播放器与唱片动画，回到生成前状态
        try { releasePlayer() } catch (_: Throwable) {}
        try { if (::playerCard.isInitialized) playerCard.visibility = View.GONE } catch (_: Throwable) {}
        Thread {
            try {
                val req = JSONObject()
                    .put("model", model).put("taskType", "normal").put("n", 1)
                    .put("prompt", buildYinchaoPrompt())
                // Lyrics are sent only when non-empty; otherwise the prompt alone drives
                // generation.
                if (lyric.isNotEmpty()) req.put("lyric", lyric)
                val r = httpPost("/api/music/create", req)
                runOnUiThread {
                    if (r.optBoolean("success")) {
                        // Quota is refreshed only after the server accepts the task, so the shown
                        // count can include this song.
                        refreshQuota()   // 刷新剩余额度提示
                        val data = r.optJSONObject("data")
                        val tid = data?.optString("id") ?: ""
                        statusTv.text = "任务已提交，音潮正在谱曲…"
                        // A success reply without an id stops the funnel instead of starting task
                        // checks.
                        if (tid.isNotEmpty()) poll(tid) else { stopFunnel(); statusTv.text = "已提交但未返回任务号" }
                    } else {
                        stopFunnel()
                        statusTv.text = "生成失败：" + r.optString("error", "未知错误")
                    }
                }
            } catch (e: Throwable) { runOnUiThread { stopFunnel(); statusTv.text = "生成失败：" + (e.message ?: "") } }
        }.start()
    }

    // 轮询任务状态，完成后显示播放器卡
    private fun poll(taskId: String) {
        // Both fields are set before the first check is scheduled. A later call to poll replaces
        // currentTask with the new id.
        currentTask = taskId
        polling = true
        val runnable = object : Runnable {
            override fun run() {
                if (!polling || currentTask != taskId) return
                Thread {
                    try {
                        val r = httpGet("/api/music/task?id=" + URLEncoder.encode(taskId, "UTF-8"))
                        val d = r.optJSONObject("data")
                        val url = pickStr(d, "audioUrl", "audio_url", "url")
                        runOnUiThread {
                            if (!polling || currentTask != taskId) return@runOnUiThread
                            if (url.isNotEmpty()) {
                                polling = false; stopFunnel()
                                playUrl = url
                                resultLyrics = pickStr(d, "lyric", "lyrics")
                                val title = pickStr(d, "title")
                                statusTv.text = "✓ 歌曲已生成"
                                dlBtn.visibility = View.VISIBLE
                                showPlayerCard(title)
                                if (!savedWork) { savedWork = true; saveWork(title.ifBlank { autoTitle() }, url) }
                            } else {
                                handler.postDelayed(this, 3000)
                            }
                        }
                    } catch (_: Throwable) { if (polling) handler.postDelayed(this, 3000) }
                }.start()
            }
        }
        // The first check runs 1 s after submission. The fuller MusicActivityPollRunnable does the
        // checking: it also shows running progress and stops on a failed task.
        handler.postDelayed(MusicActivityPollRunnable(this), 1000)
    }

    // 自动歌名：取第一句非段落标记的歌词，其次主题，再退到时间
    internal fun autoTitle(): String {
        val lines = lyricsEt.text.toString().split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        for (line in lines) {
            // Removes one leading bracketed tag, so "[00:12.30]海风吹过" becomes "海风吹过" and "【副歌】"
            // becomes empty and is skipped.
            val s = Regex("^[\\[【(].*?[\\]】)]").replace(line, "").trim()
            // Lines that start with a section word, in any letter case, are skipped: "Chorus
            // again" is passed over.
            if (s.isNotEmpty() && !Regex("^(主歌|副歌|预副歌|桥段|尾奏|间奏|前奏|INTRO|VERSE|CHORUS|BRIDGE|OUTRO)", RegexOption.IGNORE_CASE).containsMatchIn(s)) {
                // Keeps at most 16 characters inside the 《》 marks.
                return "《" + s.take(16) + "》"
            }
        }
        val theme = themeEt.text.toString().trim()
        if (theme.isNotEmpty()) return "《" + theme.take(16) + "》"
        return "茶馆音乐 " + SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date())
    }

    /**
     * Set when a task returns audio. showPlayerCard prefers it over the lyrics field.
     */
    internal var resultLyrics = ""   // 本次生成歌曲的真实歌词（来自接口，用于同步显示）
    /**
     * Guards saveWork so one generation is saved once; genSong resets it.
     */
    internal var savedWork = false
    /**
     * Empty until a task returns audio. togglePlay and downloadAudio refuse to act while it is
     * empty.
     */
    internal var playUrl = ""

    /**
     * Set to the configured duration when the card shows, then replaced by the real length once
     * the player is prepared.
     */
    private var resultDurMs = 0

    // —— 播放器卡（唱片封面 + 同步卡拉OK歌词 + 进度条 + 重播/播放）——
    private lateinit var playerCard: LinearLayout
    private lateinit var cardTitle: TextView
    private lateinit var cardMeta: TextView
    private lateinit var timeCur: TextView
    private lateinit var timeTot: TextView
    private lateinit var cover: VinylView
    private var coverAnim: ObjectAnimator? = null
    private var player: MediaPlayer? = null
    private lateinit var playPauseBtn: TextView
    private lateinit var replayBtn: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var lyricsView: LyricView
    private var lyricLines: List<String> = emptyList()
    private var lyricTimes: LongArray = longArrayOf()
    private var lrcOn = false
    private var seeking = false
    /**
     * Every 400ms, while a player exists, copies the position and length into the seek bar, time
     * labels and lyric view.
     */
    private val ticker: Runnable = object : Runnable {
        override fun run() {
            try {
                if (player != null) {
                    val cur = try { player!!.currentPosition } catch (_: Throwable) { 0 }
                    var dur = try { player!!.duration } catch (_: Throwable) { 0 }
                    // When the player reports no length, the known or configured length is used
                    // instead; a configured 180 gives 180000ms.
                    if (dur <= 0) dur = if (resultDurMs > 0) resultDurMs else (duration * 1000)   // 兜底：用配置时长
                    if (!seeking) {
                        // The max never drops below 1, so the seek bar always has a usable range.
                        seekBar.max = if (dur > 0) dur else 1
                        seekBar.progress = if (cur > 0) cur else 0
                        timeCur.text = mmss(cur)
                        timeTot.text = mmss(dur)
                    }
                    // Lyrics follow playback even during a drag; only the seek bar and labels wait
                    // for the drag to end.
                    lyricsView.update(if (cur > 0) cur.toLong() else 0L)
                }
            } catch (_: Throwable) {}
            // Keeps reposting until removeCallbacks. Pausing does not remove it; releasePlayer
            // does.
            handler.postDelayed(this, 400)
        }
    }
    // 按生成配置渲染「歌名 · 风格 · 人声 · 时长」
    internal fun showPlayerCard(rawTitle: String) {
        try {
        cardTitle.text = rawTitle.ifBlank { autoTitle() }
        // Formats the configured seconds as mm:ss, so 210 gives "03:30".
        cardMeta.text = "$style · $voice · ${String.format("%02d:%02d", (duration / 60), duration % 60)}"
        // 有歌词就同步展开（卡拉OK），没歌词显示“暂无歌词”
        val t = if (resultLyrics.isNotBlank()) resultLyrics else lyricsEt.text.toString()
        loadLyrics(t, duration * 1000L)   // 歌词滚动按配置时长铺满
        // 预置时长，拖动进度条/重播才有 max（先用配置时长兜底）
        resultDurMs = duration * 1000
        seekBar.max = if (resultDurMs > 0) resultDurMs else 1
        seekBar.progress = 0
        timeCur.text = "00:00"; timeTot.text = mmss(resultDurMs)
        // 生成完重置为「未播放」状态：按钮显示播放(▶)、唱片停在起始，用户手动点击播放
        playPauseBtn.text = "▶"
        playerCard.visibility = View.VISIBLE
        // 不注册 ticker：ticker 仅在播放时启动（监测播放进度并跟唱）。
        stopCoverSpin()
        cover.rotation = 0f
        } catch (_: Throwable) {}
    }

    // 多字段取值：任一非空即返回（兼容接口字段命名差异）
    internal fun pickStr(d: JSONObject?, vararg keys: String): String {
        if (d == null) return ""
        for (k in keys) {
            try {
                val v = d.optString(k, "")
                if (v.isNotBlank() && v != "null") return v
            } catch (_: Throwable) {}
        }
        return ""
    }

    /**
     * Converts milliseconds to mm:ss: 125000 gives "02:05", and negative values give "00:00".
     */
    private fun mmss(ms: Int): String { val s = (ms / 1000).coerceAtLeast(0); return String.format("%02d:%02d", s / 60, s % 60) }

    // 取歌曲总时长（歌词按比例滚动用）：无有效时长则退到配置时长
    private fun lyricSpan(total: Long): Long =
        if (total <= 0L) duration * 1000L else total

    // LRC 歌词：解析 [mm:ss.xx] 时间戳行，有时间戳走精确卡拉OK，没有就逐行平铺。realDur 为总时长。
    private fun loadLyrics(text: String, realDur: Long) {
        try {
            val lines = ArrayList<String>(); val times = ArrayList<Long>()
            var has = false
            val re = Regex("\\[(\\d{1,2}):(\\d{1,2})(?:\\.(\\d{1,3}))?\\]")
            for (raw in text.split("\n")) {
                val trimmed = raw.trim(); if (trimmed.isEmpty()) continue
                var t = -1L
                val m = re.find(trimmed)
                if (m != null) { has = true
                    val min = m.groupValues[1].toLongOrNull() ?: 0L
                    val sc = m.groupValues[2].toLongOrNull() ?: 0L
                    var ms = m.groupValues[3]
                    // Pads the fraction to milliseconds: "5" becomes "500" and "12" becomes "120",
                    // so [01:02.5] gives 60000 + 2000 + 500 = 62500.
                    ms = when { ms.length == 1 -> ms + "00"; ms.length == 2 -> ms + "0"; ms.length > 3 -> ms.substring(0, 3); else -> ms }
                    t = min * 60000L + sc * 1000L + (ms.ifEmpty { "0" }.toLongOrNull() ?: 0L)
                }
                // Every tag is removed from the displayed text, even when a line carries several.
                val body = re.replace(trimmed, "").trim()
                // Lines that held only tags are dropped together with their time, so lines and
                // times stay the same length.
                if (body.isNotEmpty()) { lines.add(body); times.add(t) }
            }
            lrcOn = has
            // With no usable lines, both arrays are cleared and the placeholder is shown, so
            // seekToLine falls back to 0.
            if (lines.isEmpty()) { lyricLines = emptyList(); lyricTimes = longArrayOf(); lyricsView.showEmpty("暂无歌词"); return }
            lyricLines = lines; lyricTimes = LongArray(lines.size).also { for (i in lines.indices) it[i] = times[i] }
            lyricsView.setLyrics(lines, lyricTimes, has, realDur)
            lyricsView.update(0L)
        } catch (_: Throwable) { try { lyricsView.showEmpty("暂无歌词") } catch (_: Throwable) {} }
    }

    // 点歌词行跳到对应时间：有时间戳跳精确时刻，无则按比例
    private fun seekToLine(idx: Int) {
        try {
            val mp = player ?: return
            val span = lyricSpan(resultDurMs.toLong())
            // An exact jump needs timestamp mode, a valid index and a time of 0 or more. A line
            // without a tag falls through to the proportional jump.
            val target = if (lrcOn && idx in lyricTimes.indices && lyricTimes[idx] >= 0L) {
                lyricTimes[idx]
            } else if (lyricLines.isNotEmpty() && idx >= 0) { span * idx / lyricLines.size } else 0L
            val tInt = target.toInt()
            try { mp.seekTo(tInt) } catch (_: Throwable) {}
            try { seekBar.progress = tInt; timeCur.text = mmss(tInt) } catch (_: Throwable) {}
            lyricsView.update(target)
        } catch (_: Throwable) {}
    }
    // 圆形按钮
    private fun circleButton(txt: String, sizeDp: Int, bg: String, fg: String): TextView {
        val v = TextView(this); v.text = txt; v.textSize = if (sizeDp >= 60) 20f else 15f
        v.setTextColor(Color.parseColor(fg)); v.gravity = android.view.Gravity.CENTER
        v.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor(bg)) }
        v.layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)); v.isClickable = true
        return v
    }

    // 音频焦点：开始播放前请求，停止/退出时放弃
    private fun requestFocus() { try { val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager; am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) } catch (_: Throwable) {} }
    private fun abandonFocus() { try { val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager; am.abandonAudioFocus(null) } catch (_: Throwable) {} }
    // 启动/暂停唱片旋转：已有动画则继续，否则从 0 开始新建
    private fun startCoverSpin() {
        try {
            if (coverAnim != null) { if (coverAnim!!.isPaused) coverAnim!!.resume() else if (!coverAnim!!.isStarted) coverAnim!!.start(); return }
            try { cover.rotation = 0f } catch (_: Throwable) {}
            // One full turn takes 14 seconds at a constant speed and repeats forever.
            coverAnim = ObjectAnimator.ofFloat(cover, "rotation", 0f, 360f).apply { duration = 14000; repeatCount = ObjectAnimator.INFINITE; interpolator = LinearInterpolator() }
            coverAnim!!.start()
        } catch (_: Throwable) {}
    }
    /**
     * Pauses instead of cancelling, so the cover keeps its angle and resumes from it.
     */
    private fun stopCoverSpin() { try { if (coverAnim != null && coverAnim!!.isStarted && !coverAnim!!.isPaused) coverAnim!!.pause() } catch (_: Throwable) {} }
    // 释放当前播放器与唱片动画，复位按钮（生成新歌前调用，确保回到未播放状态）
    internal fun releasePlayer() {
        try { stopCoverSpin() } catch (_: Throwable) {}
        try { handler.removeCallbacks(ticker) } catch (_: Throwable) {}
        try { if (coverAnim != null) { coverAnim!!.cancel(); coverAnim = null } } catch (_: Throwable) {}
        try { player?.reset(); player?.release() } catch (_: Throwable) {}
        player = null
        try { if (::playPauseBtn.isInitialized) playPauseBtn.text = "▶" } catch (_: Throwable) {}
        try { abandonFocus() } catch (_: Throwable) {}
    }

    /**
     * Saves the finished song on a background thread. Failures are silent, and only success shows
     * a toast.
     */
    internal fun saveWork(title: String, url: String) {
        Thread {
            try {
                val body = JSONObject()
                    .put("title", title.ifEmpty { "未命名歌曲" })
                    .put("audioUrl", url).put("style", style)
                    .put("lyrics", lyricsEt.text.toString())
                    .put("voice", voice).put("instruments", instText())
                    .put("model", model).put("duration", duration)
                val r = httpPost("/api/music/save-work", body)
                runOnUiThread { if (r.optBoolean("success")) toast("已保存到我的作品") }
            } catch (_: Throwable) {}
        }.start()
    }

    // —— 下载音频到手机存储（Music/），点下载按钮触发 ——
    private fun downloadAudio() {
        // Does nothing until a song URL exists.
        val url = playUrl; if (url.isEmpty()) return
        statusTv.text = "⬇ 下载中…"
        Thread {
            try {
                // Writes into the public Music directory and creates it if it is missing.
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "")
                if (!dir.exists()) dir.mkdirs()
                // The millisecond time in the file name keeps repeated downloads from overwriting
                // each other.
                val name = "茶馆_${System.currentTimeMillis()}.mp3"
                val f = File(dir, name)
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 15000; conn.readTimeout = 120000
                // Streams the whole response into the file. Both streams are closed by use, even
                // on error.
                conn.inputStream.use { ins -> f.outputStream().use { ins.copyTo(it) } }
                runOnUiThread { statusTv.text = "✅ 已下载：Music/$name"; toast("已保存到 手机存储/Music/$name") }
            } catch (e: Throwable) { runOnUiThread { statusTv.text = "下载失败：" + (e.message ?: "") } }
        }.start()
    }

    // —— 播放音乐（原生 MediaPlayer，异步准备）——
    private fun togglePlay() {   // 播放/暂停同一按钮切换
        // The button text holds the state: ▶ means idle or paused, ⏸ means playing, and … means
        // preparing.
        try {
            if (playUrl.isEmpty()) { toast("请先生成歌曲"); return }
            val p = player
            // Pauses playback and the cover but leaves the ticker running.
            if (p != null && p.isPlaying) { p.pause(); playPauseBtn.text = "▶"; stopCoverSpin(); return }
            requestFocus()   // 开始播放前请求音频焦点
            // The first play creates and prepares the player asynchronously; playback starts in
            // the prepared callback.
            if (p == null) {
                val m = MediaPlayer()
                player = m
                try { m.setAudioStreamType(AudioManager.STREAM_MUSIC) } catch (_: Throwable) {}   // 音频通道设为媒体
                m.setDataSource(playUrl)
                m.setOnPreparedListener { mp ->
                    var dur = 0; try { dur = mp.duration } catch (_: Throwable) {}
                    try {
                        // Once the real length is known, it replaces the configured one for the
                        // seek bar, the total label and lyric timing.
                        if (dur > 0) { resultDurMs = dur; seekBar.max = dur; timeTot.text = mmss(dur); lyricsView.setTotal(dur.toLong()) }   // 拿到真实时长后更新进度与歌词总长
                        mp.start(); playPauseBtn.text = "⏸"; startCoverSpin()
                        // Any earlier ticker is removed before posting, so only one runs at a
                        // time.
                        handler.removeCallbacks(ticker); handler.post(ticker)   // 仅播放时启动进度/歌词跟唱
                    } catch (_: Throwable) {}
                }
                // At the end, the UI returns to the start, ready to play again.
                m.setOnCompletionListener { try { playPauseBtn.text = "▶"; seekBar.progress = 0; timeCur.text = "00:00"; stopCoverSpin(); lyricsView.update(0L) } catch (_: Throwable) {} }   // 播完回到开头待播
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                m.setOnErrorListener { _, _, _ -> try { playPauseBtn.text = "▶"; stopCoverSpin() } catch (_: Throwable) {}; true }  // 吞错不弹崩
                // … marks preparation, so later taps are ignored until the prepared callback
                // replaces it.
                playPauseBtn.text = "…"
                m.prepareAsync()
            } else if (playPauseBtn.text.toString() != "…") {
                p.start(); playPauseBtn.text = "⏸"
                startCoverSpin()
                handler.removeCallbacks(ticker); handler.post(ticker)   // 继续跟唱
            }
        } catch (e: Throwable) { toast("播放失败：" + (e.message ?: "")) }
    }

    // 重播：回到开头从头播放
    private fun replay() {
        // Restarts from 0 and plays. With no player, it hands off to togglePlay, which prepares
        // and starts from the beginning.
        try {
            val p = player ?: run { togglePlay(); return }
            if (playPauseBtn.text.toString() == "…") return
            requestFocus()
            try { p.seekTo(0) } catch (_: Throwable) {}
            seekBar.progress = 0; timeCur.text = "00:00"
            lyricsView.update(0L)   // 歌词回到开头
            if (!p.isPlaying) p.start()
            playPauseBtn.text = "⏸"
            startCoverSpin()
            handler.removeCallbacks(ticker); handler.post(ticker)
        } catch (_: Throwable) {}
    }


    /**
     * Leaving the screen stops playback. Playing again later prepares a new player.
     */
    override fun onStop() { try { releasePlayer() } catch (_: Throwable) {}; super.onStop() }   // 退出音乐页停止播放

    /**
     * Clears polling and the funnel flag before releasing the player, so pending checks and
     * animation frames stop.
     */
    override fun onDestroy() { polling = false; stopFunnel(); try { releasePlayer() } catch (_: Throwable) {}; super.onDestroy() }

    companion object {
        /**
         * A chip tap as grid() handles it: the pick callback first, then that chip (multi) or the
         * whole group is repainted, then the group's value is read back from the chips.
         */
        internal fun handleClick(
            onPick: ((String) -> Unit)?, name: String, multi: Boolean, activity: MusicActivity,
            tv: TextView, isOn: ((String) -> Boolean)?, group: String, v: View
        ) {
            onPick?.invoke(name)
            // A null isOn counts as off, so a multi-select chip then paints unselected.
            if (multi) activity.paintChip(tv, isOn?.invoke(name) == true) else activity.select(group, name)
            activity.syncGroup(group)
        }
    }
}
