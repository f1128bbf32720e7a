/*
 * Builds a four-step, full-screen video-making workbench as a view overlay on top of an Activity's
 * content, and drives a JSON backend that turns a topic into shots, per-shot images or clips, and
 * one composed video. A Workbench instance owns all state. It builds the header, step bar and four
 * pages once, restores a draft from SharedPreferences into them, and shows one page at a time.
 * User actions run blocking network calls on daemon threads through bg and hand UI changes back
 * through ui. A polling thread fetches the job every two seconds, and applyJob merges the server's
 * shot data into the shared shots list; every edit and every poll result rewrites the draft. The
 * top-level helpers at the end supply the base URL, the auth token, the HTTP request routine,
 * drawables and the content-container lookup.
 */
package com.beldelin.tea.mobile.media

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch

import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * 视频制作工作台（进入页后默认入口）：离散“步骤页”全屏替换 + 自绘顶部步骤条。
 * 公共入口 attach(act)：未打开时创建工作台，并隐藏 legacy 内容。
 */
object VideoStudio {

    /**
     * attach opens a workbench as the primary entry unless a view with the overlay tag already
     * exists under the content container, so repeated calls do not stack overlays. A null Activity
     * or a missing container returns quietly, and any exception is swallowed.
     */
    @JvmStatic
    fun attach(act: Activity?) {
        if (act == null) return
        try {
            val parent = vsFindContent(act) ?: return
            if (parent.findViewWithTag<View>(2131727105) != null) return  // 已打开
            Workbench(act).open(primaryOpen = true)
        } catch (ignored: Throwable) {}
    }

    /**
     * Same as attach but without its own tag check. open still returns early when an overlay is
     * already attached, so in that case the only effect is constructing a Workbench, which reads
     * the token and preferences.
     */
    @JvmStatic
    fun show(act: Activity?) {
        if (act == null) return
        try {
            Workbench(act).open(primaryOpen = true)
        } catch (ignored: Throwable) {}
    }

    // ---------- 一个工作台实例 ----------
    private class Workbench(val act: Activity) {

        /**
         * The token is read once, when the workbench is constructed. Every request from this
         * instance reuses it, so a login change after opening is not seen until a new workbench is
         * created.
         */
        val tok: String = vsToken(act)
        /**
         * Holds one JSON string under the key "draft", written whole by saveDraft and read back by
         * loadDraft.
         */
        private val prefs: SharedPreferences = act.getSharedPreferences("beldelin_video_studio", Context.MODE_PRIVATE)

        // 是否是应用首屏（作为默认入口接管整个屏幕），返回按钮则直接结束当前 Activity
        private var primary = false

        // 叠加根（铺满屏幕）+ 内容承载区
        private lateinit var overlay: FrameLayout   // 工作台根视图
        /**
         * All four step pages sit stacked in this FrameLayout. goStep only toggles their
         * visibility, so the page views and the lateinit fields pointing into them live as long as
         * the workbench.
         */
        private lateinit var contentHost: FrameLayout
        /**
         * The same container the overlay is added to. showImage and playVideo attach their preview
         * layers here as later siblings, so those layers draw above the workbench.
         */
        private var contentGroup: ViewGroup? = null // 宿主内容根（图片/视频预览覆层挂载点）

        // 顶部步骤条
        private val stepViews = ArrayList<View>()
        /**
         * stepTabs and stepBars are filled by buildStepBar in the same order as stepViews, so
         * index k means the same step in all three lists; goStep depends on that alignment.
         */
        private val stepTabs = ArrayList<TextView>()
        private val stepBars = ArrayList<View>() // 步骤条下划线
        /**
         * Index of the visible page, 0 to 3. applyJob reads it to refresh only the page on screen,
         * and shotImage checks it before writing an error into a step-2 card.
         */
        private var step = 0

        // ================= step 1 控件 =================
        private lateinit var topicEd: EditText
        private lateinit var styleGrid: LinearLayout
        /**
         * Defaults used until loadDraft runs. The chips show a selection only when these match one
         * of their values, for example 15, 30 or 60 for the duration.
         */
        private var styleId = "science"
        private var aspect = "9:16"
        private var durationSec = 15
        private var voiceOn = true
        private var subtitleOn = true
        private var bgmOn = true
        private lateinit var mainBtn: TextView
        private lateinit var step1Bar: ProgressBar
        private lateinit var step1Status: TextView
        /**
         * Chip lists kept in the same order as the label and value arrays in buildStep1 and
         * refreshParamChips, which pair chips with values by index.
         */
        private val durChips = ArrayList<TextView>()
        private val aspectChips = ArrayList<TextView>()
        private lateinit var voiceChip: TextView
        private lateinit var subtitleChip: TextView
        private lateinit var bgmChip: TextView

        // ================= step 2 控件 =================
        private lateinit var step2Top: TextView
        private lateinit var shotsBox: LinearLayout
        private lateinit var imgProgress: TextView
        /**
         * Rebuilt together with the cards in rebuildShots. Position i corresponds to shots[i]
         * until the next rebuild, and refreshStep2Live and shotImage look views up by that
         * position.
         */
        private val step2Thumbs = ArrayList<ImageView>()
        private val step2Status = ArrayList<TextView>()

        // ================= step 3 控件 =================
        private var mode = "video"               // video / image_text
        /**
         * Switches the bulk button's action, the per-card buttons and how finished shots are
         * counted on the generation page.
         */
        private lateinit var modeChip: TextView
        private lateinit var genBox: LinearLayout
        private lateinit var vidProgress: TextView
        private lateinit var allVidBtn: TextView

        // ================= step 4 控件 =================
        private lateinit var finalVideo: VideoView
        private lateinit var finalStatus: TextView
        private lateinit var playBtn: TextView
        /**
         * URL of the composed video, as last reported by polling or restored from the draft. Empty
         * means there is nothing to play, save or share.
         */
        private var lastVideoUrl = ""

        // ================= 数据模型 =================
        class Shot(var scene: String, var dialogue: String, var duration: Int) {
            /**
             * Stays empty until postJobSync, putShotsSync or a poll supplies one. shotImage and
             * shotVideo refuse to submit while it is empty.
             */
            var id = ""
            var camera = "固定"
            var imageUrl = ""
            var videoUrl = ""
            var status = "pending"   // pending image_generating image_done image_failed video_generating done video_failed
            var error = ""
        }
        /**
         * The order of this list is the shot order sent to the server and shown as #1, #2 and so
         * on. Most changes happen on the UI thread, while the job requests read it from background
         * threads.
         */
        private val shots = ArrayList<Shot>()

        // job 状态
        private var jobId = ""
        /**
         * Empty until the first POST /job succeeds. Polling, composing and the PUT path all depend
         * on it being set.
         */
        private var title = ""

        // 页面存活标记（关闭后停轮询）
        @Volatile private var alive = true

        // ================= 入口 =================

        @SuppressLint("SetTextI18n")
        fun open(primaryOpen: Boolean = false) {
            // The order matters here. The header and step bar are built first, then the overlay is
            // attached, then the pages are built. Next the draft is loaded into those pages and
            // the refresh calls redraw them from the restored state. Only after that is page 0
            // shown and polling started. Any exception ends the method silently.
            try {
                this.primary = primaryOpen
                val parent = vsFindContent(act) ?: return
                contentGroup = parent
                // Second duplicate-overlay guard, so both public entry points end up behind the
                // same check.
                if (parent.findViewWithTag<View>(2131727105) != null) return

                // 叠加根：铺满整屏
                overlay = FrameLayout(act).apply {
                    // attach checks for this tag value, and vsHideLegacyContent skips children
                    // carrying it, which keeps the overlay visible when its siblings are hidden.
                    tag = 2131727105
                    setBackgroundColor(Color.parseColor("#F4F6FA"))
                }
                // 竖向列：头部 + 步骤条 + 内容承载区
                val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
                col.addView(buildHeader())
                col.addView(buildStepBar())
                contentHost = FrameLayout(act)
                // A zero height with weight 1 makes contentHost take all the space below the
                // header and the step bar.
                col.addView(contentHost, LinearLayout.LayoutParams(VS_MATCH, 0, 1f))
                overlay.addView(col, FrameLayout.LayoutParams(VS_MATCH, VS_MATCH))
                // 系统返回键：拦截为工作台关闭（处理 KEYCODE_BACK 抬起）
                try {
                    // Key events reach this listener only while the overlay holds focus. That is
                    // why it is made focusable here and given focus at the end of open.
                    overlay.isFocusable = true
                    overlay.isFocusableInTouchMode = true
                    overlay.setOnKeyListener(object : View.OnKeyListener {
                        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                            // Only the key-up of BACK closes the workbench and is consumed; every
                            // other event returns false and continues to the Activity.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event != null &&
                                event.action == KeyEvent.ACTION_UP) {
                                close()
                                return true
                            }
                            return false
                        }
                    })
                } catch (ignored: Throwable) {}
                // Added after the existing children, so the overlay draws above them.
                parent.addView(overlay, ViewGroup.LayoutParams(VS_MATCH, VS_MATCH))
                // 隐藏 legacy（默认入口场景）
                if (primaryOpen) vsHideLegacyContent(parent)

                // 构建四个步骤页
                buildSteps()
                // 恢复草稿
                loadDraft()
                // The chips were created with the default field values, before loadDraft ran.
                // These refresh calls redraw the style grid, chips, mode chip, shot cards,
                // generation list and final page from the restored values.
                refreshStyleGrid()
                refreshParamChips()
                refreshModeChip()
                rebuildShots()
                refreshGenList(true)
                refreshFinal()

                // buildSteps left all four pages GONE; this makes the first one visible.
                goStep(0)
                // 后台轮询进度
                startPolling()
                // 焦点给工作台，使返回键由工作台处理
                overlay.requestFocus()
            } catch (ignored: Throwable) {}
        }

        /**
         * Clearing alive stops the polling loop at its next check. The draft is saved before the
         * overlay is detached, and a primary workbench also finishes the Activity. Request threads
         * that are already running keep going and may still post ui blocks.
         */
        @SuppressLint("SetTextI18n")
        private fun close() {
            alive = false
            try { saveDraft() } catch (ignored: Throwable) {}
            try { finalVideo.stopPlayback() } catch (ignored: Throwable) {}
            try { (overlay.parent as? ViewGroup)?.removeView(overlay) } catch (ignored: Throwable) {}
            // 首屏默认入口：关闭工作台即结束当前 Activity
            if (primary) {
                try { act.finish() } catch (ignored: Throwable) {}
            }
        }

        // ================= 顶部头部 + 步骤条 =================

        private fun buildHeader(): View {
            // A row with the back link, a centred title that takes the remaining width, and a
            // settings button.
            val row = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(dp(10), dp(12), dp(12), dp(12))
            }
            val back = TextView(act).apply {
                text = "‹ 返回"
                textSize = 15f
                setTextColor(Color.parseColor("#4F7DF9"))
                setPadding(dp(4), 0, dp(4), 0)
                isClickable = true
                setOnClickListener { close() }
            }
            row.addView(back)
            val title = TextView(act).apply {
                text = "🎬 视频制作"
                textSize = 17f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#1A2333"))
                gravity = Gravity.CENTER
            }
            row.addView(title, LinearLayout.LayoutParams(0, VS_WRAP, 1f))
            val seg = TextView(act).apply {
                text = "⚙ 模型设置"
                textSize = 12f
                setTextColor(Color.parseColor("#B3261E"))
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(7), dp(12), dp(7))
                background = vsRound(Color.parseColor("#FDE8E6"), dp(16), 0, 0)
                isClickable = true
                // Looks up the settings class by reflection and calls its static
                // showPanel(Activity). If the class or method cannot be resolved, or the call
                // throws, a toast reports that the panel is unavailable.
                setOnClickListener { try { Class.forName("com.beldelin.tea.mobile.media.VideoModelSettings").getMethod("showPanel", Activity::class.java).invoke(null, act) } catch (_: Throwable) { toast("模型设置面板不可用") } }
            }
            row.addView(seg)
            return row
        }

        /**
         * Builds four equal-width cells, each a tab with a 3dp underline, and appends them to
         * stepTabs and stepBars in index order. It runs inside open before buildSteps and before
         * goStep is first called.
         */
        private fun buildStepBar(): View {
            val wrap = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
            }
            val names = arrayOf("① 创意", "② 分镜", "③ 生成", "④ 成品")
            val bar = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(8), 0, dp(8), 0)
            }
            // The bound of 4 has to match both the names array and the four pages created by
            // buildSteps.
            for (i in 0 until 4) {
                val cell = LinearLayout(act).apply {
                    orientation = LinearLayout.VERTICAL
                }
                val tab = TextView(act).apply {
                    text = names[i]
                    textSize = 13f
                    gravity = Gravity.CENTER
                    setPadding(0, dp(8), 0, dp(6))
                    isClickable = true
                    // Each iteration captures its own i, so each tab jumps to its own step.
                    setOnClickListener { goStep(i) }
                }
                cell.addView(tab, LinearLayout.LayoutParams(VS_MATCH, VS_WRAP))
                // The underline starts transparent; goStep paints only the one under the selected
                // tab.
                val under = View(act).apply { setBackgroundColor(Color.parseColor("#00000000")) }
                cell.addView(under, LinearLayout.LayoutParams(VS_MATCH, dp(3)))
                bar.addView(cell, LinearLayout.LayoutParams(0, VS_WRAP, 1f))
                stepTabs.add(tab)
                stepBars.add(under)
            }
            wrap.addView(bar)
            // 底线分隔
            val line = View(act).apply { setBackgroundColor(Color.parseColor("#E5E7EB")) }
            wrap.addView(line, LinearLayout.LayoutParams(VS_MATCH, dp(1)))
            return wrap
        }

        /** 切换到第 i 步：显隐步骤页并高亮对应标签。 */
        private fun goStep(i: Int) {
            // Expects an index from 0 to 3. With any other value every page is hidden and no tab
            // is highlighted.
            try {
                step = i
                for (k in stepViews.indices) stepViews[k].visibility = if (k == i) View.VISIBLE else View.GONE
                for (k in stepTabs.indices) {
                    val on = k == i
                    stepTabs[k].setTextColor(Color.parseColor(if (on) "#B3261E" else "#6B7280"))
                    stepTabs[k].setTypeface(null, if (on) Typeface.BOLD else Typeface.NORMAL)
                    stepBars[k].setBackgroundColor(if (on) Color.parseColor("#B3261E") else Color.parseColor("#00000000"))
                }
                // 刷新当前页（跟随最新数据）
                when (i) {
                    // Entering a page redraws it from current data. This is needed because polling
                    // refreshes only the page that was visible when each result arrived.
                    1 -> rebuildShots()
                    2 -> refreshGenList(true)
                    3 -> refreshFinal()
                }
            } catch (ignored: Throwable) {}
        }

        /**
         * Clears and recreates the four pages in order, so the index in stepViews equals the step
         * number. Each builder assigns the lateinit fields for its page, so this must run before
         * any refresh and before loadDraft.
         */
        private fun buildSteps() {
            stepViews.clear()
            contentHost.removeAllViews()
            val s1 = buildStep1()
            val s2 = buildStep2()
            val s3 = buildStep3()
            val s4 = buildStep4()
            stepViews.add(s1); stepViews.add(s2); stepViews.add(s3); stepViews.add(s4)
            for (v in stepViews) {
                v.visibility = View.GONE
                contentHost.addView(v, FrameLayout.LayoutParams(VS_MATCH, VS_MATCH))
            }
        }

        // ===================== ① 创意 =====================

        private fun buildStep1(): View {
            // Topic box, style grid, duration, aspect and switch chips, a progress bar with a
            // status line, and the main button that calls startScript.
            val page = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.parseColor("#F4F6FA"))
            }
            val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(20)) }
            val sc = ScrollView(act).apply { isFillViewport = true; addView(body, ViewGroup.LayoutParams(VS_MATCH, VS_WRAP)) }
            // The ScrollView takes the page's full height, so the long form scrolls instead of
            // being clipped.
            page.addView(sc, LinearLayout.LayoutParams(VS_MATCH, 0, 1f))

            body.addView(section("① 主题 / 产品描述"))
            topicEd = EditText(act).apply {
                hint = "用一句话描述你的产品或想法，例如：一盒昆仑山雪茶，干净的材质，山泉泡出的清甜"
                textSize = 14f
                gravity = Gravity.TOP
                minLines = 3
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = vsRound(Color.WHITE, dp(12), dp(1), Color.parseColor("#E5E7EB"))
                // Every change to the topic triggers saveDraft. That includes the setText call in
                // loadDraft.
                addTextChangedListener(simpleWatcher { saveDraft() })
            }
            body.addView(topicEd, LinearLayout.LayoutParams(VS_MATCH, dp(96)).apply { topMargin = dp(4) })

            body.addView(section("🎨 风格模板"))
            styleGrid = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            body.addView(styleGrid)

            body.addView(section("⏱ 视频时长"))
            val durRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            durChips.clear()
            val durLabels = arrayOf("15s", "30s", "60s")
            val durVals = intArrayOf(15, 30, 60)
            for (i in durLabels.indices) {
                // The initial highlight uses durationSec as it is at build time, still the
                // default; refreshParamChips corrects it after the draft loads.
                val c = chip(durLabels[i], durationSec == durVals[i])
                // Copied into a local so that each click lambda captures its own iteration's
                // value.
                val v = durVals[i]
                c.setOnClickListener { durationSec = v; refreshParamChips(); saveDraft() }
                durRow.addView(c, LinearLayout.LayoutParams(0, dp(38), 1f).apply { rightMargin = dp(8) })
                durChips.add(c)
            }
            body.addView(durRow)

            body.addView(section("📐 画面比例"))
            val arRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            aspectChips.clear()
            val arLabels = arrayOf("竖版 9:16", "横版 16:9", "方形 1:1")
            val arVals = arrayOf("9:16", "16:9", "1:1")
            for (i in arLabels.indices) {
                val c = chip(arLabels[i], aspect == arVals[i])
                val v = arVals[i]
                c.setOnClickListener { aspect = v; refreshParamChips(); saveDraft() }
                arRow.addView(c, LinearLayout.LayoutParams(0, dp(38), 1f).apply { rightMargin = dp(8) })
                aspectChips.add(c)
            }
            body.addView(arRow)

            body.addView(section("🔊 语音 / 字幕 / BGM"))
            val swRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            voiceChip = chip("语音 开", voiceOn)
            subtitleChip = chip("字幕 开", subtitleOn)
            bgmChip = chip("BGM 开", bgmOn)
            voiceChip.setOnClickListener { voiceOn = !voiceOn; refreshParamChips(); saveDraft() }
            subtitleChip.setOnClickListener { subtitleOn = !subtitleOn; refreshParamChips(); saveDraft() }
            bgmChip.setOnClickListener { bgmOn = !bgmOn; refreshParamChips(); saveDraft() }
            swRow.addView(voiceChip, LinearLayout.LayoutParams(0, dp(38), 1f).apply { rightMargin = dp(8) })
            swRow.addView(subtitleChip, LinearLayout.LayoutParams(0, dp(38), 1f).apply { rightMargin = dp(8) })
            swRow.addView(bgmChip, LinearLayout.LayoutParams(0, dp(38), 1f))
            body.addView(swRow)

            // 进度条 + 状态
            step1Bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply {
                // The indeterminate bar is visible only while setStep1Busy(true) is in effect.
                isIndeterminate = true
                visibility = View.GONE
            }
            body.addView(step1Bar, LinearLayout.LayoutParams(VS_MATCH, dp(4)).apply { topMargin = dp(14) })
            step1Status = TextView(act).apply {
                textSize = 12f
                setTextColor(Color.parseColor("#6B7280"))
            }
            body.addView(step1Status, LinearLayout.LayoutParams(VS_MATCH, VS_WRAP).apply { topMargin = dp(8) })

            // setStep1Busy disables this button while the script request runs, which prevents a
            // second concurrent startScript from the button.
            mainBtn = pillBtn("✔ 生成分镜", "#B3261E", "#FFFFFF") { startScript() }
            body.addView(mainBtn, LinearLayout.LayoutParams(VS_MATCH, dp(48)).apply { topMargin = dp(14) })
            return page
        }

        /**
         * Rebuilds the two-column style grid from scratch. It runs when the workbench opens and
         * after each card click, so the selection border and check mark move. Example: index 0
         * starts row one, index 1 joins it, index 2 starts row two; eight styles make four rows.
         */
        @SuppressLint("SetTextI18n")
        private fun refreshStyleGrid() {
            try {
                styleGrid.removeAllViews()
                var row: LinearLayout? = null
                for (i in VS_STYLE_IDS.indices) {
                    if (i % 2 == 0) {
                        row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
                        styleGrid.addView(row)
                    }
                    val card = buildStyleCard(i)
                    row?.addView(card, LinearLayout.LayoutParams(0, VS_WRAP, 1f).apply {
                        val p = dp(3); setMargins(p, p, p, p)
                    })
                    // With an odd style count the last card would be alone in its row and stretch
                    // to full width. The weighted blank view holds it at half width.
                    if (i == VS_STYLE_IDS.size - 1 && VS_STYLE_IDS.size % 2 == 1) {
                        // 占位补齐一行
                        val placeholder = View(act)
                        row?.addView(placeholder, LinearLayout.LayoutParams(0, 1, 1f).apply { setMargins(dp(3), 0, dp(3), 0) })
                    }
                }
            } catch (ignored: Throwable) {}
        }

        /**
         * Index i takes the name, description and gradient from the parallel VS_STYLE_* arrays, so
         * those arrays must match VS_STYLE_IDS in length and order.
         */
        private fun buildStyleCard(i: Int): View {
            val id = VS_STYLE_IDS[i]
            val selected = styleId == id
            val card = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(10), dp(10), dp(10), dp(10))
                background = if (selected) vsRound(Color.parseColor("#FDE8E6"), dp(14), dp(2), Color.parseColor("#B3261E"))
                             else vsRound(Color.WHITE, dp(14), dp(1), Color.parseColor("#E5E7EB"))
                elevation = dp(1).toFloat()
            }
            // 渐变色块
            val grad = View(act).apply {
                background = vsGrad(VS_STYLE_GRAD[i][0], VS_STYLE_GRAD[i][1], dp(10))
            }
            card.addView(grad, LinearLayout.LayoutParams(VS_MATCH, dp(46)))
            val nameRow = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val nm = TextView(act).apply {
                text = VS_STYLE_NAMES[i]
                textSize = 13f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#1A2333"))
            }
            nameRow.addView(nm, LinearLayout.LayoutParams(0, VS_WRAP, 1f))
            val tag = TextView(act).apply {
                text = if (selected) "✓" else ""
                textSize = 14f
                setTextColor(Color.parseColor("#B3261E"))
            }
            nameRow.addView(tag)
            card.addView(nameRow, LinearLayout.LayoutParams(VS_MATCH, VS_WRAP).apply { topMargin = dp(6) })
            val desc = TextView(act).apply {
                text = VS_STYLE_DESCS[i]
                textSize = 11f
                setTextColor(Color.parseColor("#6B7280"))
            }
            card.addView(desc)
            card.isClickable = true
            // Selecting a card rebuilds the whole grid rather than restyling two cards.
            card.setOnClickListener { styleId = id; refreshStyleGrid(); saveDraft() }
            return card
        }

        /**
         * Restyles every Step 1 chip from the current fields. The value and label arrays here must
         * match those in buildStep1 index for index, because chips are addressed by k.
         */
        @SuppressLint("SetTextI18n")
        private fun refreshParamChips() {
            try {
                val durVals = intArrayOf(15, 30, 60)
                val durLabels = arrayOf("15s", "30s", "60s")
                for (k in durChips.indices) styleChip(durChips[k], "", durationSec == durVals[k], durLabels[k])
                val arVals = arrayOf("9:16", "16:9", "1:1")
                val arLabels = arrayOf("竖版 9:16", "横版 16:9", "方形 1:1")
                for (k in aspectChips.indices) styleChip(aspectChips[k], "", aspect == arVals[k], arLabels[k])
                styleChip(voiceChip, "", voiceOn, if (voiceOn) "语音 开" else "语音 关")
                styleChip(subtitleChip, "", subtitleOn, if (subtitleOn) "字幕 开" else "字幕 关")
                styleChip(bgmChip, "", bgmOn, if (bgmOn) "BGM 开" else "BGM 关")
            } catch (ignored: Throwable) {}
        }

        // 复用：按开关状态刷新 chip 的文字与配色
        private fun styleChip(v: TextView, @Suppress("UNUSED_PARAMETER") ignored: String, on: Boolean, label: String) {
            // The second parameter is unused. The label is always replaced, which is how toggle
            // chips switch between the on and off wording.
            v.text = label
            v.setTextColor(Color.parseColor(if (on) "#FFFFFF" else "#374151"))
            v.background = vsRound(Color.parseColor(if (on) "#B3261E" else "#FFFFFF"), dp(19), dp(1), Color.parseColor("#E5E7EB"))
        }

        /**
         * A message that starts with either failure prefix used by startScript is shown in red;
         * every other message is grey.
         */
        @SuppressLint("SetTextI18n")
        private fun setStep1Busy(busy: Boolean, msg: String) {
            try {
                mainBtn.isEnabled = !busy
                mainBtn.text = if (busy) "生成中…" else "✔ 生成分镜"
                step1Bar.visibility = if (busy) View.VISIBLE else View.GONE
                step1Status.text = msg
                step1Status.setTextColor(Color.parseColor(if (msg.startsWith("生成失败") || msg.startsWith("分镜为空")) "#B3261E" else "#6B7280"))
            } catch (ignored: Throwable) {}
        }

        // ===================== ② 分镜 =====================

        private fun buildStep2(): View {
            // A scrollable list of shot cards with an add button, plus a fixed bottom bar outside
            // the ScrollView that holds the image progress and the bulk image button.
            val page = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.parseColor("#F4F6FA"))
            }
            val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(14)) }
            val sc = ScrollView(act).apply { isFillViewport = true; addView(body, ViewGroup.LayoutParams(VS_MATCH, VS_WRAP)) }
            page.addView(sc, LinearLayout.LayoutParams(VS_MATCH, 0, 1f))

            step2Top = TextView(act).apply {
                textSize = 12f
                setTextColor(Color.parseColor("#6B7280"))
            }
            body.addView(step2Top)
            shotsBox = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            body.addView(shotsBox)
            body.addView(pillBtn("＋ 新增镜头", "#FFFFFF", "#B3261E") {
                // A new shot starts with empty text, a duration of 3 and no id; the id arrives
                // with the next job sync.
                shots.add(Shot("", "", 3))
                rebuildShots()
                saveDraft()
            }, LinearLayout.LayoutParams(VS_MATCH, dp(44)).apply { topMargin = dp(10) })

            // 底部批量图片
            val bar = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(dp(14), dp(10), dp(14), dp(12))
            }
            imgProgress = TextView(act).apply { textSize = 12f; setTextColor(Color.parseColor("#6B7280")) }
            bar.addView(imgProgress)
            bar.addView(pillBtn("🖼 全部生成图片", "#B3261E", "#FFFFFF") { generateAllImages() },
                LinearLayout.LayoutParams(VS_MATCH, dp(46)).apply { topMargin = dp(8) })
            page.addView(bar, LinearLayout.LayoutParams(VS_MATCH, VS_WRAP))
            return page
        }

        /** 重建分镜卡片列表。 */
        @SuppressLint("SetTextI18n")
        private fun rebuildShots() {
            // Recreates every card and refills step2Thumbs and step2Status so that they line up
            // with shots again. It is called after add, reorder and delete, and when step 2 is
            // entered.
            try {
                shotsBox.removeAllViews()
                step2Thumbs.clear(); step2Status.clear()
                if (shots.isEmpty()) {
                    shotsBox.addView(TextView(act).apply {
                        text = "还没有分镜。回到「① 创意」点「AI 生成分镜」，或点下方「＋ 新增镜头」。"
                        textSize = 13f
                        setTextColor(Color.parseColor("#6B7280"))
                        setPadding(dp(4), dp(18), dp(4), dp(18))
                    })
                } else {
                    for (i in shots.indices) shotsBox.addView(buildShotCard(i))
                }
                refreshStep2Live()
            } catch (ignored: Throwable) {}
        }

        /** 单个分镜卡：可编辑 + 单镜生图。 */
        @SuppressLint("SetTextI18n")
        private fun buildShotCard(idx: Int): View {
            // idx is fixed when the card is built. Reordering and deleting rebuild every card, so
            // each card's closures are given an index that matches its new position.
            val s = shots[idx]
            val card = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = vsRound(Color.WHITE, dp(14), dp(1), Color.parseColor("#E5E7EB"))
                elevation = dp(1).toFloat()
                layoutParams = LinearLayout.LayoutParams(VS_MATCH, VS_WRAP).apply {
                    setMargins(0, dp(6), 0, dp(6))
                }
            }
            // 头部：序号 + 操作
            val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            head.addView(TextView(act).apply {
                text = "#${idx + 1}"
                textSize = 12f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(dp(9), dp(3), dp(9), dp(3))
                background = vsRound(Color.parseColor("#B3261E"), dp(10), 0, 0)
            })
            head.addView(View(act), LinearLayout.LayoutParams(0, 1, 1f))
            head.addView(smallBtn("↑") {
                // Example: pressing ↑ on card #3 (idx 2) swaps shots[2] and shots[1], then
                // rebuilds so the cards show the new order. The upper-bound check protects against
                // a stale card whose index no longer exists.
                if (idx > 0 && idx < shots.size) {
                    val t = shots[idx]; shots[idx] = shots[idx - 1]; shots[idx - 1] = t
                    rebuildShots(); saveDraft()
                }
            })
            head.addView(smallBtn("↓") {
                if (idx < shots.size - 1) {
                    val t = shots[idx]; shots[idx] = shots[idx + 1]; shots[idx + 1] = t
                    rebuildShots(); saveDraft()
                }
            })
            head.addView(smallBtn("✕") {
                // Deleting is refused when it would leave the list empty.
                if (shots.size > 1) { shots.removeAt(idx); rebuildShots(); saveDraft() }
                else toast("至少保留一个镜头")
            })
            card.addView(head)

            // 场景描述
            card.addView(fieldLabel("画面描述"))
            val scene = EditText(act).apply {
                setText(s.scene)
                textSize = 13f
                gravity = Gravity.TOP
                minLines = 2
                setPadding(dp(10), dp(8), dp(10), dp(8))
                background = vsRound(Color.parseColor("#F8FAFC"), dp(10), dp(1), Color.parseColor("#E5E7EB"))
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
            scene.addTextChangedListener(simpleWatcher {
                // The watchers write through shots[idx] and check the bounds first, because the
                // list may have shrunk since this card was built.
                if (idx < shots.size) { shots[idx].scene = scene.text?.toString() ?: ""; saveDraft() }
            })
            card.addView(scene, LinearLayout.LayoutParams(VS_MATCH, dp(64)))

            // 台词
            card.addView(fieldLabel("台词 / 口播"))
            val dia = EditText(act).apply {
                setText(s.dialogue)
                textSize = 13f
                gravity = Gravity.TOP
                minLines = 2
                setPadding(dp(10), dp(8), dp(10), dp(8))
                background = vsRound(Color.parseColor("#F8FAFC"), dp(10), dp(1), Color.parseColor("#E5E7EB"))
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
            dia.addTextChangedListener(simpleWatcher {
                if (idx < shots.size) { shots[idx].dialogue = dia.text?.toString() ?: ""; saveDraft() }
            })
            card.addView(dia, LinearLayout.LayoutParams(VS_MATCH, dp(56)))

            // 时长 + 操作行 + 缩略图
            val opRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            opRow.addView(TextView(act).apply { text = "时长"; textSize = 12f; setTextColor(Color.parseColor("#6B7280")) })
            val durEd = EditText(act).apply {
                setText(s.duration.toString())
                textSize = 13f
                gravity = Gravity.CENTER
                inputType = InputType.TYPE_CLASS_NUMBER
                setPadding(dp(6), dp(6), dp(6), dp(6))
                background = vsRound(Color.parseColor("#F8FAFC"), dp(8), dp(1), Color.parseColor("#E5E7EB"))
            }
            opRow.addView(durEd, LinearLayout.LayoutParams(dp(52), dp(38)).apply { leftMargin = dp(6); rightMargin = dp(8) })
            durEd.addTextChangedListener(simpleWatcher {
                // Empty or non-numeric input leaves the stored duration unchanged. For example,
                // clearing the field keeps the old value until a number is typed.
                val n = durEd.text?.toString()?.trim()?.toIntOrNull()
                if (n != null && idx < shots.size) { shots[idx].duration = n; saveDraft() }
            })

            opRow.addView(smallBtnSolid("🖼 生成图片") { shotImage(idx) })
            opRow.addView(View(act), LinearLayout.LayoutParams(0, 1, 1f))

            val thumb = ImageView(act).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = vsRound(Color.parseColor("#EEF1F6"), dp(10), 0, 0)
                // An image is loaded only when a URL exists. The click reads s, this card's Shot
                // object, so it sees the imageUrl that applyJob last set on it.
                if (s.imageUrl.isNotEmpty()) VsImages.load(act, this, s.imageUrl)
                setOnClickListener {
                    if (s.imageUrl.isNotEmpty()) showImage(s.imageUrl)
                }
            }
            opRow.addView(thumb, LinearLayout.LayoutParams(dp(52), dp(52)))
            // Added in card order, so refreshStep2Live can find this thumbnail by shot index.
            step2Thumbs.add(thumb)
            // The regenerate button appears only if the shot already had an image when the card
            // was built.
            if (s.imageUrl.isNotEmpty()) {
                opRow.addView(smallBtn("↻") { shotImage(idx) }, LinearLayout.LayoutParams(VS_WRAP, dp(34)).apply { leftMargin = dp(4) })
            }
            card.addView(opRow, LinearLayout.LayoutParams(VS_MATCH, VS_WRAP).apply { topMargin = dp(6) })

            val st = TextView(act).apply {
                text = shotStatusText(s)
                textSize = 11f
                // Every status ending in "failed" is shown in red.
                setTextColor(Color.parseColor(if (s.status.endsWith("failed")) "#B3261E" else "#6B7280"))
            }
            card.addView(st)
            step2Status.add(st)
            return card
        }

        /** 仅刷新数量 + 缩略图 + 状态，不整体重建。 */
        @SuppressLint("SetTextI18n")
        private fun refreshStep2Live() {
            // Updates the counter, thumbnails and status texts in place after a poll, without
            // rebuilding the cards, so the edit fields being typed in are left alone.
            try {
                var doneN = 0
                for (i in shots.indices) {
                    val s = shots[i]
                    if (s.imageUrl.isNotEmpty()) doneN++
                    val th = if (i < step2Thumbs.size) step2Thumbs[i] else null
                    // A thumbnail is reloaded only when its view tag differs from the current URL,
                    // which avoids reloading the same image on every poll.
                    if (th != null && s.imageUrl.isNotEmpty() && th.tag != s.imageUrl) {
                        VsImages.load(act, th, s.imageUrl)
                    }
                    val st = if (i < step2Status.size) step2Status[i] else null
                    st?.text = shotStatusText(s)
                    st?.setTextColor(Color.parseColor(if (s.status.endsWith("failed")) "#B3261E" else "#6B7280"))
                }
                // Example: five shots, three of them with images, gives "已生图 3/5".
                imgProgress.text = "已生图 $doneN/${shots.size}"
                step2Top.text = if (jobId.isNotEmpty()) "任务 ${shortId(jobId)} · 编辑后点「全部生成图片」" else "编辑分镜后点「全部生成图片」"
            } catch (ignored: Throwable) {}
        }

        // ===================== ③ 生成 =====================

        private fun buildStep3(): View {
            // A mode chip, the list of generation cards, and a fixed bottom bar whose button acts
            // according to the mode.
            val page = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.parseColor("#F4F6FA"))
            }
            val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(10), dp(14), dp(14)) }
            val sc = ScrollView(act).apply { isFillViewport = true; addView(body, ViewGroup.LayoutParams(VS_MATCH, VS_WRAP)) }
            page.addView(sc, LinearLayout.LayoutParams(VS_MATCH, 0, 1f))

            modeChip = chip("静图模式（只生图，快且省）", mode == "image_text")
            modeChip.setOnClickListener {
                // Flipping the mode forces a full list rebuild, because both the card buttons and
                // the counter depend on it.
                mode = if (mode == "video") "image_text" else "video"
                refreshModeChip(); refreshGenList(true); saveDraft()
            }
            body.addView(modeChip, LinearLayout.LayoutParams(VS_MATCH, dp(40)).apply { bottomMargin = dp(8) })

            genBox = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            body.addView(genBox)

            val bar = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.WHITE)
                setPadding(dp(14), dp(10), dp(14), dp(12))
            }
            vidProgress = TextView(act).apply { textSize = 12f; setTextColor(Color.parseColor("#6B7280")) }
            bar.addView(vidProgress)
            allVidBtn = pillBtn("🎬 全部生成视频", "#B3261E", "#FFFFFF") {
                onAllVidClick()
            }
            bar.addView(allVidBtn, LinearLayout.LayoutParams(VS_MATCH, dp(46)).apply { topMargin = dp(8) })
            page.addView(bar, LinearLayout.LayoutParams(VS_MATCH, VS_WRAP))
            return page
        }

        @SuppressLint("SetTextI18n")
        private fun refreshModeChip() {
            try {
                styleChip(modeChip, "", mode == "image_text", if (mode == "image_text") "静图模式（已开）" else "静图模式（点击开启）")
                allVidBtn.text = if (mode == "image_text") "🖼 全部生成静图" else "🎬 全部生成视频"
            } catch (ignored: Throwable) {}
        }

        /**
         * The bulk button reads the mode at click time, so one button serves both modes.
         */
        private fun onAllVidClick() {
            if (mode == "image_text") generateAllImages() else generateAllVideos()
        }

        /** 重建生成列表。force=true 无条件重建；否则仅在签名变化时重建防抖。 */
        private var lastGenSig = ""
        /**
         * The signature is built from every shot's id, status and URL lengths, and it must change
         * before a non-forced call rebuilds the cards. Polls therefore redraw only when something
         * relevant changed.
         */
        @SuppressLint("SetTextI18n")
        private fun refreshGenList(force: Boolean) {
            try {
                // 用 id/状态/链接长度拼接签名，变化才重建，避免闪烁
                val sig = StringBuilder().apply {
                    // Example: a shot with id "a1", status image_done, a 40-character image URL
                    // and no video adds "a1:image_done:40:0|". Scene text is not part of the
                    // signature, so a scene edit alone causes no rebuild from polling.
                    for (s in shots) append(s.id).append(':').append(s.status).append(':').append(s.imageUrl.length).append(':').append(s.videoUrl.length).append('|')
                }.toString()
                if (!force && sig == lastGenSig) return
                lastGenSig = sig
                genBox.removeAllViews()
                if (shots.isEmpty()) {
                    genBox.addView(TextView(act).apply {
                        text = "还没有分镜。请先在「② 分镜」生成或添加镜头。"
                        textSize = 13f; setTextColor(Color.parseColor("#6B7280"))
                        setPadding(dp(4), dp(18), dp(4), dp(18))
                    })
                } else for (i in shots.indices) genBox.addView(buildGenCard(i))
                var done = 0
                // In image_text mode a shot counts as done when it has an image; in video mode,
                // when it has a video.
                for (s in shots) if (if (mode == "image_text") s.imageUrl.isNotEmpty() else s.videoUrl.isNotEmpty()) done++
                vidProgress.text = if (mode == "image_text") "静图 $done/${shots.size}" else "已生成视频 $done/${shots.size}"
            } catch (ignored: Throwable) {}
        }

        /** 单个镜头生成卡（预览缩略图 + 操作）。 */
        @SuppressLint("SetTextI18n")
        private fun buildGenCard(idx: Int): View {
            // Shows the shot's status, a thumbnail, its scene text and any error, with action
            // buttons that depend on the mode.
            val s = shots[idx]
            val card = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = vsRound(Color.WHITE, dp(14), dp(1), Color.parseColor("#E5E7EB"))
                elevation = dp(1).toFloat()
                layoutParams = LinearLayout.LayoutParams(VS_MATCH, VS_WRAP).apply {
                    setMargins(0, dp(6), 0, dp(6))
                }
            }
            val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            head.addView(TextView(act).apply {
                text = "#${idx + 1}"
                textSize = 12f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
                setPadding(dp(9), dp(3), dp(9), dp(3))
                background = vsRound(Color.parseColor("#B3261E"), dp(10), 0, 0)
            })
            head.addView(TextView(act).apply {
                text = shotStatusText(s)
                textSize = 12f
                setTextColor(Color.parseColor(if (s.status.endsWith("failed")) "#B3261E" else "#6B7280"))
            }, LinearLayout.LayoutParams(0, VS_WRAP, 1f).apply { leftMargin = dp(8) })
            card.addView(head)

            val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            val media = ImageView(act).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                background = vsRound(Color.parseColor("#EEF1F6"), dp(10), 0, 0)
                if (s.imageUrl.isNotEmpty()) VsImages.load(act, this, s.imageUrl)
            }
            row.addView(media, LinearLayout.LayoutParams(dp(62), dp(62)))
            // Tapping the thumbnail plays the video if there is one, otherwise opens the image;
            // with neither, it does nothing.
            if (s.videoUrl.isNotEmpty()) {
                media.setOnClickListener { playVideo(s.videoUrl) }
            } else if (s.imageUrl.isNotEmpty()) {
                media.setOnClickListener { showImage(s.imageUrl) }
            }
            val info = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            info.addView(TextView(act).apply { text = s.scene; textSize = 12f; setTextColor(Color.parseColor("#1A2333")); maxLines = 3 })
            if (s.error.isNotEmpty()) {
                info.addView(TextView(act).apply { text = s.error; textSize = 11f; setTextColor(Color.parseColor("#B3261E")); maxLines = 2 })
            }
            row.addView(info, LinearLayout.LayoutParams(0, VS_WRAP, 1f).apply { leftMargin = dp(10) })
            card.addView(row, LinearLayout.LayoutParams(VS_MATCH, VS_WRAP).apply { topMargin = dp(6) })

            val ops = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            if (mode == "image_text") {
                ops.addView(smallBtnSolid("🖼 生成静图") { shotImage(idx) },
                    LinearLayout.LayoutParams(0, dp(38), 1f))
            } else {
                ops.addView(smallBtnSolid(if (s.videoUrl.isNotEmpty()) "↻ 重做视频" else "🎬 生成视频") { shotVideo(idx) },
                    LinearLayout.LayoutParams(0, dp(38), 1f))
            }
            // The preview button is added only when a video URL is present.
            if (s.videoUrl.isNotEmpty()) ops.addView(smallBtn("▶ 预览") { playVideo(s.videoUrl) },
                LinearLayout.LayoutParams(0, dp(38), 1f).apply { leftMargin = dp(8) })
            card.addView(ops, LinearLayout.LayoutParams(VS_MATCH, VS_WRAP).apply { topMargin = dp(6) })
            return card
        }

        // ===================== ④ 成品 =====================

        private fun buildStep4(): View {
            // A VideoView preview with a play/pause button and a status line, plus buttons to
            // compose, save to the gallery and share.
            val page = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(Color.parseColor("#F4F6FA"))
            }
            val body = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(14), dp(16), dp(20)) }
            val sc = ScrollView(act).apply { isFillViewport = true; addView(body, ViewGroup.LayoutParams(VS_MATCH, VS_WRAP)) }
            page.addView(sc, LinearLayout.LayoutParams(VS_MATCH, 0, 1f))

            body.addView(section("🎬 成片预览"))
            finalVideo = VideoView(act).apply {
                setBackgroundColor(Color.BLACK)
                background = vsRound(Color.parseColor("#111827"), dp(14), 0, 0)
            }
            body.addView(finalVideo, LinearLayout.LayoutParams(VS_MATCH, dp(240)))
            playBtn = pillBtn("▶ 播放", "#111827", "#FFFFFF") {
                try {
                    // Toggles playback on the current VideoView state and swaps the button label
                    // to match.
                    if (finalVideo.isPlaying) { finalVideo.pause(); playBtn.text = "▶ 播放" }
                    else { finalVideo.start(); playBtn.text = "⏸ 暂停" }
                } catch (ignored: Throwable) {}
            }
            body.addView(playBtn, LinearLayout.LayoutParams(VS_MATCH, dp(44)).apply { topMargin = dp(8) })
            finalStatus = TextView(act).apply { textSize = 12f; setTextColor(Color.parseColor("#6B7280")) }
            body.addView(finalStatus, LinearLayout.LayoutParams(VS_MATCH, VS_WRAP).apply { topMargin = dp(10) })

            body.addView(pillBtn("🎞 合成成片", "#B3261E", "#FFFFFF") { composeNow() },
                LinearLayout.LayoutParams(VS_MATCH, dp(48)).apply { topMargin = dp(14) })
            val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            row.addView(pillBtn("💾 保存到相册", "#059669", "#FFFFFF") { saveToAlbum() },
                LinearLayout.LayoutParams(0, VS_MATCH, 1f).apply { rightMargin = dp(8) })
            row.addView(pillBtn("🔗 分享", "#374151", "#FFFFFF") { shareNow() },
                LinearLayout.LayoutParams(0, VS_MATCH, 1f))
            body.addView(row, LinearLayout.LayoutParams(VS_MATCH, dp(46)).apply { topMargin = dp(10) })
            return page
        }

        /**
         * The VideoView's tag records which URL was last set, so repeated refreshes do not call
         * setVideoURI again and restart loading.
         */
        @SuppressLint("SetTextI18n")
        private fun refreshFinal() {
            try {
                if (lastVideoUrl.isNotEmpty()) {
                    if (finalVideo.tag != lastVideoUrl) {
                        finalVideo.setVideoURI(Uri.parse(lastVideoUrl))
                        finalVideo.tag = lastVideoUrl
                    }
                }
                finalStatus.text = if (lastVideoUrl.isEmpty()) "尚未合成成片。点「合成成片」生成。" else "成片已就绪，可播放 / 保存 / 分享。"
            } catch (ignored: Throwable) {}
        }

        // ================= 业务逻辑 =================

        /** 步骤 1：生成分镜（/script → 映射 → POST /job 持久化）。 */
        @SuppressLint("SetTextI18n")
        private fun startScript() {
            // Uses the trimmed topic; an empty one stops with a toast before any network work is
            // done.
            val topic = topicText()
            if (topic.isEmpty()) { toast("请输入主题或产品描述"); return }
            setStep1Busy(true, "正在调用语言模型生成分镜…")
            // The rest runs on a daemon thread: the script request with a 90 s read timeout, then
            // job creation, then the page change on the UI thread.
            bg {
                try {
                    val script = vsReq("POST", "/api/ai/video-studio/script", JSONObject().apply {
                        put("topic", topic); put("style", styleId)
                        put("durationSec", durationSec); put("aspect", aspect)
                        put("mode", mode); put("extra", extraNote())
                    }, tok, 90_000)
                    val arr = script.optJSONArray("shots")
                    // A missing or empty shots array becomes the "分镜为空" error, which the catch
                    // block maps to its own message.
                    if (arr == null || arr.length() == 0) throw IllegalStateException("分镜为空")
                    val fresh = ArrayList<Shot>()
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        // A missing duration defaults to 3 seconds. Entries that are not objects
                        // are skipped, so the list can come out shorter than the array.
                        val d = o.optInt("duration", 3)
                        fresh.add(Shot(o.optString("scene"), o.optString("dialogue"), d))
                    }
                    // The latch makes this thread wait until the UI thread has replaced shots, so
                    // postJobSync below sends the new list rather than the old one.
                    val latch = CountDownLatch(1)
                    act.runOnUiThread { try { shots.clear(); shots.addAll(fresh) } finally { latch.countDown() } }
                    latch.await()
                    // Set from the background thread. Polling may replace it later with the title
                    // stored on the server.
                    title = script.optString("title")
                    postJobSync()
                    ui {
                        setStep1Busy(false, "分镜已生成（${shots.size} 镜），正在进入分镜编辑…")
                        try { saveDraft() } catch (_: Throwable) {}
                        // goStep(1) rebuilds the shot cards from the new list.
                        goStep(1)
                    }
                } catch (e: Throwable) {
                    val m = e.message ?: ""
                    ui { setStep1Busy(false, when {
                        // A message starting with "LLM_" gets a model-error text. Any other
                        // message is shown as it is, and an empty one becomes a hint to check the
                        // network.
                        m.startsWith("LLM_") -> "生成失败：AI 模型返回异常，可改用降级分镜或稍后重试"
                        m == "分镜为空" -> "分镜为空，请调整描述后重试"
                        else -> "生成失败：${m.ifEmpty { "请检查网络后重试" }}"
                    }) }
                }
            }
        }

        /** 把当前 UI 参数 POST /job 持久化（创建任务 + 分镜）。 */
        fun postJobSync() {
            // Blocking; it is called from background threads. shotCount is sent as the real list
            // size, not shotCount(), and perShot as the per-shot duration hint.
            val body = JSONObject().apply {
                put("topic", topicEd.text?.toString() ?: ""); put("style", styleId); put("mode", mode)
                put("aspect", aspect); put("shotCount", shots.size); put("perShot", perShot())
                val a = JSONArray()
                for (s in shots) a.put(JSONObject().apply {
                    put("scene", s.scene); put("dialogue", s.dialogue); put("camera", s.camera); put("duration", s.duration)
                })
                put("shots", a)
            }
            val j = vsReq("POST", "/api/ai/video-studio/job", body, tok, 60_000)
            // A response without "data" throws with the server's "error" string, or with a default
            // text when that is missing.
            val data = j.optJSONObject("data") ?: throw IllegalStateException(j.optString("error", "创建任务失败"))
            // jobId is replaced on every call, so calling this again creates a new job instead of
            // updating the existing one.
            jobId = data.optString("jobId")
            val arr = data.optJSONArray("shots")
            if (arr != null) {
                // Server ids are matched to shots by position. Extra server entries are ignored,
                // and an empty id leaves the local id as it was.
                for (i in 0 until arr.length()) {
                    if (i >= shots.size) break
                    val id = arr.optJSONObject(i)?.optString("id") ?: ""
                    if (id.isNotEmpty()) shots[i].id = id
                }
            }
        }

        /** PUT 整体覆盖分镜；无 jobId 时直接返回。 */
        private fun putShotsSync() {
            // Without a job there is nothing to update; ensureJobSync covers that case by creating
            // the job.
            if (jobId.isEmpty()) return
            val body = JSONObject().apply {
                val a = JSONArray()
                for (s in shots) a.put(JSONObject().apply {
                    put("scene", s.scene); put("dialogue", s.dialogue); put("camera", s.camera); put("duration", s.duration)
                })
                put("shots", a)
            }
            // Sends the whole list, replacing the server's shots in order. Ids come back and are
            // matched by position as in postJobSync; a response without data leaves the ids
            // untouched.
            val j = vsReq("PUT", "/api/ai/video-studio/job/$jobId/shots", body, tok, 30_000)
            val data = j.optJSONObject("data")
            val arr = data?.optJSONArray("shots")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    if (i >= shots.size) break
                    val id = arr.optJSONObject(i)?.optString("id") ?: ""
                    if (id.isNotEmpty()) shots[i].id = id
                }
            }
        }

        /**
         * Runs before every generation request so the server holds the latest edited shots: the
         * first call creates the job, and later calls overwrite its shots.
         */
        private fun ensureJobSync() {
            if (jobId.isEmpty()) postJobSync() else putShotsSync()
        }

        @SuppressLint("SetTextI18n")
        private fun generateAllImages() {
            // An empty list stops here with a toast and starts no thread.
            if (shots.isEmpty()) { toast("请先生成分镜"); return }
            ui { imgProgress.text = "正在提交生图任务…" }
            bg {
                try {
                    ensureJobSync()
                    // This only submits the request and ignores the response body. Images and
                    // statuses arrive later through polling and applyJob.
                    vsReq("POST", "/api/ai/video-studio/job/$jobId/images", JSONObject(), tok, 30_000)
                } catch (e: Throwable) {
                    val msg = e.message ?: ""
                    ui { imgProgress.text = when {
                        // Messages are matched exactly; every other message gets a generic retry
                        // text.
                        msg == "image_model_not_configured" -> "生图失败：未配置生图模型，可改用图文模式"
                        msg == "forbidden" -> "生图失败：无权限，请重新登录"
                        else -> "生图提交失败，请稍后再试"
                    } }
                }
            }
        }

        private fun shotImage(idx: Int) {
            // Guards against a stale index from a card built before the list shrank.
            if (idx >= shots.size) return
            ui { step2Status.getOrNull(idx)?.text = "提交生图中…" }
            bg {
                try {
                    ensureJobSync()
                    // The id is read after the sync, because that sync may have just created the
                    // job and assigned the id.
                    val sid = shots[idx].id
                    if (sid.isEmpty()) throw IllegalStateException("分镜尚未创建")
                    vsReq("POST", "/api/ai/video-studio/shot/$sid/image", JSONObject(), tok, 30_000)
                } catch (e: Throwable) {
                    val msg = e.message ?: ""
                    ui {
                        // The error text is written only while step 2 is visible, since
                        // step2Status holds that page's cards.
                        if (step == 1) step2Status.getOrNull(idx)?.text = when (msg) {
                            "forbidden" -> "生图失败：无权限，请重新登录"
                            "shot_not_found" -> "生图失败：镜头不存在"
                            else -> "生图失败，请重试"
                        }
                    }
                }
            }
        }

        private fun generateAllVideos() {
            // Same flow as generateAllImages, except that the outcome is reported on the
            // generation page's progress line.
            if (shots.isEmpty()) { toast("请先生成分镜"); return }
            ui { vidProgress.text = "正在提交生视频任务…" }
            bg {
                try {
                    ensureJobSync()
                    vsReq("POST", "/api/ai/video-studio/job/$jobId/videos", JSONObject(), tok, 30_000)
                } catch (e: Throwable) {
                    val msg = e.message ?: ""
                    ui { vidProgress.text = when (msg) {
                        "video_model_not_configured" -> "生视频失败：未配置视频模型，可改用静图模式"
                        "no_shot_images" -> "请先生成静图（模式已切换）"
                        "forbidden" -> "生视频失败：无权限，请重新登录"
                        else -> "生视频提交失败，请稍后再试"
                    } }
                }
            }
        }

        private fun shotVideo(idx: Int) {
            // Shows no progress text before submitting; a failure shows a toast with the raw
            // message.
            if (idx >= shots.size) return
            bg {
                try {
                    ensureJobSync()
                    val sid = shots[idx].id
                    if (sid.isEmpty()) throw IllegalStateException("分镜尚未创建")
                    vsReq("POST", "/api/ai/video-studio/shot/$sid/video", JSONObject(), tok, 30_000)
                } catch (e: Throwable) {
                    val msg = e.message ?: ""
                    ui { toast("生视频提交失败：$msg") }
                }
            }
        }

        private fun composeNow() {
            // Requires an existing job. The composed video's URL comes back through polling, which
            // sets lastVideoUrl.
            if (jobId.isEmpty()) { toast("请先生成分镜与图片"); return }
            ui { finalStatus.text = "合成中，请稍候…" }
            bg {
                try {
                    ensureJobSync()
                    vsReq("POST", "/api/ai/video-studio/job/$jobId/compose", JSONObject(), tok, 30_000)
                } catch (e: Throwable) {
                    val msg = e.message ?: ""
                    ui { finalStatus.text = "合成提交失败：$msg" }
                }
            }
        }

        /** 轮询任务状态：2s 一次，更新当前显示 + 写回草稿。 */
        private fun startPolling() {
            // Starts one daemon thread per workbench that loops while alive. Each cycle sends a
            // GET only when jobId is set, hands "data" to applyJob on the UI thread, then sleeps 2
            // s. Errors skip that cycle. A slow response, with up to a 30 s read timeout, pushes
            // back the next poll.
            val t = Thread {
                while (alive) {
                    try {
                        if (jobId.isNotEmpty()) {
                            val r = vsReq("GET", "/api/ai/video-studio/job/$jobId", null, tok, 30_000)
                            val data = r.optJSONObject("data")
                            // Running applyJob through ui means poll results change shots and
                            // views on the UI thread only.
                            if (data != null) ui { applyJob(data) }
                        }
                    } catch (ignored: Throwable) {}
                    try { Thread.sleep(2000) } catch (_: Throwable) {}
                }
            }
            t.isDaemon = true
            t.start()
        }

        /** 用轮询返回的 job 数据刷新分镜表里的 id / 图片 / 视频 / 状态，并刷新正在看得见的步骤。 */
        fun applyJob(d: JSONObject) {
            // If the merge block throws, the method returns before any refresh or save. A shot's
            // position comes from "index" when present and from the array position otherwise.
            // Positions outside the local list are ignored, so server shots beyond it are dropped.
            try {
                val newTitle = d.optString("title")
                if (newTitle.isNotEmpty()) title = newTitle
                val arr = d.optJSONArray("shots")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        val idx = o.optInt("index", i)
                        if (idx in shots.indices) {
                            val s = shots[idx]
                            val sid = o.optString("id")
                            if (sid.isNotEmpty()) s.id = sid
                            // The URLs and the error are replaced every time, and a missing key
                            // gives an empty string that clears the local value. The status keeps
                            // its old value when the key is absent.
                            s.imageUrl = o.optString("imageUrl")
                            s.videoUrl = o.optString("videoUrl")
                            s.status = o.optString("status", s.status)
                            s.error = o.optString("error")
                        }
                    }
                }
                val video = d.optString("videoUrl")
                // Only a new non-empty URL replaces lastVideoUrl. Setting the VideoView's tag here
                // lets refreshFinal skip a second setVideoURI.
                if (video.isNotEmpty() && video != lastVideoUrl) {
                    lastVideoUrl = video
                    try { finalVideo.setVideoURI(Uri.parse(video)); finalVideo.tag = video } catch (_: Throwable) {}
                }
            } catch (ignored: Throwable) { return }
            try {
                val phase = d.optString("phase")
                val p = d.optInt("progress", 0)
                val st = d.optString("status")
                // 仅刷新可见步骤
                if (step == 1) refreshStep2Live()
                if (step == 2) refreshGenList(false)
                if (step == 3) {
                    refreshFinal()
                    // The job-level status overrides the text refreshFinal just wrote. Example:
                    // status processing, phase compose, progress 40 gives "任务进行中：compose 40%".
                    if (st == "processing") finalStatus.text = "任务进行中：$phase $p%"
                    else if (st == "failed") finalStatus.text = "任务失败：${d.optString("error")}"
                }
                // Every poll result is saved, so the draft follows the server-side progress.
                saveDraft()
            } catch (ignored: Throwable) {}
        }

        // ================= 草稿持久化 / 回显 =================

        fun saveDraft() {
            // Serialises the settings, job fields and every shot field into one JSON string that
            // replaces the previous draft. It runs on each edit, chip click and poll; apply()
            // writes asynchronously.
            try {
                val o = JSONObject().apply {
                    put("topic", topicEd.text?.toString() ?: ""); put("style", styleId); put("aspect", aspect); put("durationSec", durationSec)
                    put("voice", voiceOn); put("subtitle", subtitleOn); put("bgm", bgmOn); put("mode", mode)
                    put("jobId", jobId); put("title", title); put("videoUrl", lastVideoUrl)
                    val a = JSONArray()
                    for (s in shots) a.put(JSONObject().apply {
                        put("id", s.id); put("scene", s.scene); put("dialogue", s.dialogue); put("camera", s.camera)
                        put("duration", s.duration); put("imageUrl", s.imageUrl); put("videoUrl", s.videoUrl)
                        put("status", s.status); put("error", s.error)
                    })
                    put("shots", a)
                }
                prefs.edit().putString("draft", o.toString()).apply()
            } catch (ignored: Throwable) {}
        }

        private fun loadDraft() {
            // A missing or empty draft keeps the defaults. A parse error partway through leaves
            // the fields already assigned in place. Must run after buildSteps, because it writes
            // to topicEd.
            try {
                val raw = prefs.getString("draft", "") ?: ""
                if (raw.isEmpty()) return
                val o = JSONObject(raw)
                // The topic is set last, after every other field is restored, so the saveDraft
                // fired by the topic watcher stores the full draft.
                styleId = o.optString("style", "science")
                aspect = o.optString("aspect", "9:16")
                durationSec = o.optInt("durationSec", 15)
                voiceOn = o.optBoolean("voice", true)
                subtitleOn = o.optBoolean("subtitle", true)
                bgmOn = o.optBoolean("bgm", true)
                // Any value other than "image_text", including a missing one, becomes "video".
                mode = if (o.optString("mode") == "image_text") "image_text" else "video"
                jobId = o.optString("jobId")
                title = o.optString("title")
                lastVideoUrl = o.optString("videoUrl")
                val arr = o.optJSONArray("shots")
                // The list is cleared before reading, so a draft without a shots array restores an
                // empty list.
                shots.clear()
                if (arr != null) for (i in 0 until arr.length()) {
                    val so = arr.optJSONObject(i) ?: continue
                    val s = Shot(so.optString("scene"), so.optString("dialogue"), so.optInt("duration", 3))
                    s.id = so.optString("id")
                    s.camera = so.optString("camera", "固定")
                    s.imageUrl = so.optString("imageUrl")
                    s.videoUrl = so.optString("videoUrl")
                    s.status = so.optString("status", "pending")
                    s.error = so.optString("error")
                    shots.add(s)
                }
                topicEd.setText(o.optString("topic"))
            } catch (ignored: Throwable) {}
        }

        // ================= 公共辅助 =================

        private fun dp(n: Int) = vsDp(act, n)

        /**
         * Trimmed, so a topic of only spaces counts as empty in startScript.
         */
        private fun topicText(): String = topicEd.text?.toString()?.trim() ?: ""

        /** 根据目标时长倒推分镜数：15s→5、30s→6、60s→8（夹紧在 2..8）。 */
        fun shotCount(): Int {
            // Example: 15 s gives 5 shots, 30 s gives 6, 45 s gives 7, 60 s gives 8. Every branch
            // already yields a value from 5 to 8, so the 2..8 clamp does not change the result.
            val n = if (durationSec <= 20) 5 else if (durationSec <= 35) 6 else if (durationSec <= 50) 7 else 8
            return max(2, min(8, n))
        }

        /** 平均每镜时长四舍五入，夹紧在 2..8。 */
        fun perShot(): Int {
            // Example: 15 s over 5 shots is 3; 30 s over 6 is 5; 60 s over 8 is 7.5, which
            // Math.round takes to 8. All of these fall inside the 2..8 clamp.
            val per = Math.round(durationSec.toFloat() / shotCount())
            return max(2, min(8, per))
        }

        /** 把语音/字幕/BGM 开关合成一句额外需求。 */
        fun extraNote(): String {
            // With all three switches on, the note is three phrases joined by "；". With all three
            // off it is an empty string, which startScript still sends as "extra".
            val parts = ArrayList<String>()
            if (voiceOn) parts.add("需要配音或口播")
            if (subtitleOn) parts.add("需要字幕")
            if (bgmOn) parts.add("需要 BGM")
            return parts.joinToString("；")
        }

        /**
         * Maps server status codes to labels; an unknown status is shown as it is.
         */
        private fun shotStatusText(s: Shot): String = when {
            s.status == "pending" -> "待生成"
            s.status == "image_generating" -> "生图中…"
            s.status == "image_done" -> "已生图"
            s.status == "image_failed" -> "生图失败"
            s.status == "video_generating" -> "视频生成中…"
            s.status == "done" -> "已完成"
            s.status == "video_failed" -> "生视频失败"
            else -> s.status
        }

        /**
         * Keeps the first eight characters; shorter ids are returned whole.
         */
        private fun shortId(id: String) = if (id.length > 8) id.substring(0, 8) else id

        private fun section(t: String): TextView {
            return TextView(act).apply {
                text = t
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor("#1A2333"))
                setPadding(0, dp(14), 0, dp(6))
            }
        }

        private fun fieldLabel(t: String): TextView = TextView(act).apply {
            text = t; textSize = 12f; setTextColor(Color.parseColor("#6B7280"))
            setPadding(0, dp(8), 0, dp(3))
        }

        /**
         * The colours and background here match styleChip, so a later refresh does not change how
         * an unchanged chip looks.
         */
        private fun chip(label: String, on: Boolean): TextView = TextView(act).apply {
            text = label
            textSize = 12.5f
            gravity = Gravity.CENTER
            setPadding(dp(10), dp(6), dp(10), dp(6))
            setTextColor(Color.parseColor(if (on) "#FFFFFF" else "#374151"))
            background = vsRound(Color.parseColor(if (on) "#B3261E" else "#FFFFFF"), dp(19), dp(1), Color.parseColor("#E5E7EB"))
            isClickable = true
        }

        /**
         * Exceptions thrown by onClick are swallowed, so a failing action leaves the screen
         * unchanged with no message.
         */
        private fun pillBtn(label: String, bg: String, fg: String, onClick: () -> Unit): TextView =
            TextView(act).apply {
                text = label
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor(fg))
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = vsRound(Color.parseColor(bg), dp(23), 0, 0)
                elevation = dp(1).toFloat()
                isClickable = true
                setOnClickListener { try { onClick() } catch (_: Throwable) {} }
            }

        private fun smallBtn(label: String, onClick: () -> Unit): TextView = TextView(act).apply {
            text = label
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#374151"))
            setPadding(dp(10), dp(6), dp(10), dp(6))
            background = vsRound(Color.parseColor("#F1F5F9"), dp(9), dp(1), Color.parseColor("#E5E7EB"))
            isClickable = true
            setOnClickListener { try { onClick() } catch (_: Throwable) {} }
        }

        private fun smallBtnSolid(label: String, onClick: () -> Unit): TextView = TextView(act).apply {
            text = label
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding(dp(12), dp(7), dp(12), dp(7))
            background = vsRound(Color.parseColor("#B3261E"), dp(9), 0, 0)
            isClickable = true
            setOnClickListener { try { onClick() } catch (_: Throwable) {} }
        }

        // 文本变化后回调 onChange
        private fun simpleWatcher(onChange: () -> Unit): TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Only afterTextChanged acts. It fires once per change, including changes made through
            // setText.
            override fun afterTextChanged(s: Editable?) {
                try { onChange() } catch (_: Throwable) {}
            }
        }

        /**
         * Failures to show the toast are ignored.
         */
        private fun toast(msg: String) {
            try { Toast.makeText(act, msg, Toast.LENGTH_SHORT).show() } catch (_: Throwable) {}
        }

        /**
         * Each call starts a new daemon thread with no queue. Two quick taps can therefore run two
         * requests at once against the same shots and jobId.
         */
        private fun bg(block: () -> Unit) {
            val t = Thread({ try { block() } catch (_: Throwable) {} })
            t.isDaemon = true
            t.start()
        }

        /**
         * runOnUiThread runs the block at once when already on the main thread and posts it
         * otherwise. Exceptions inside the block are swallowed.
         */
        private fun ui(block: () -> Unit) {
            try { act.runOnUiThread { try { block() } catch (_: Throwable) {} } } catch (_: Throwable) {}
        }

        // ================= 预览 / 相册 / 分享 =================

        @SuppressLint("SetTextI18n")
        private fun showImage(url: String) {
            // Adds a dark full-screen layer with the image fitted to the centre to the content
            // container, above the workbench. The close button removes only this layer.
            if (url.isEmpty()) return
            try {
                val parent = contentGroup ?: return
                val overlay = FrameLayout(act).apply { setBackgroundColor(Color.parseColor("#F0000000")) }
                val iv = ImageView(act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                overlay.addView(iv, FrameLayout.LayoutParams(VS_MATCH, VS_MATCH))
                VsImages.load(act, iv, url)
                val close = TextView(act).apply {
                    text = "✕ 关闭"
                    textSize = 14f
                    setTextColor(Color.WHITE)
                    setPadding(dp(14), dp(8), dp(14), dp(8))
                    background = vsRound(Color.parseColor("#66000000"), dp(18), 0, 0)
                    isClickable = true
                }
                val lp = FrameLayout.LayoutParams(VS_WRAP, VS_WRAP).apply {
                    gravity = Gravity.END or Gravity.TOP; topMargin = dp(28); rightMargin = dp(16)
                }
                overlay.addView(close, lp)
                close.setOnClickListener { removeView(overlay) }
                parent.addView(overlay, ViewGroup.LayoutParams(VS_MATCH, VS_MATCH))
            } catch (ignored: Throwable) {}
        }

        @SuppressLint("SetTextI18n")
        private fun playVideo(url: String) {
            // Playback starts at once. The close button stops the VideoView before removing the
            // layer, so the sound does not continue after the layer is gone.
            if (url.isEmpty()) return
            try {
                val parent = contentGroup ?: return
                val overlay = FrameLayout(act).apply { setBackgroundColor(Color.parseColor("#F0000000")) }
                val vv = VideoView(act)
                overlay.addView(vv, FrameLayout.LayoutParams(VS_MATCH, dp(280)).apply { gravity = Gravity.CENTER })
                try { vv.setVideoURI(Uri.parse(url)); vv.start() } catch (_: Throwable) {}
                val close = TextView(act).apply {
                    text = "✕ 关闭"
                    textSize = 14f
                    setTextColor(Color.WHITE)
                    setPadding(dp(14), dp(8), dp(14), dp(8))
                    background = vsRound(Color.parseColor("#66000000"), dp(18), 0, 0)
                    isClickable = true
                }
                val lp = FrameLayout.LayoutParams(VS_WRAP, VS_WRAP).apply {
                    gravity = Gravity.END or Gravity.TOP; topMargin = dp(28); rightMargin = dp(16)
                }
                overlay.addView(close, lp)
                close.setOnClickListener { try { vv.stopPlayback() } catch (_: Throwable) {}; removeView(overlay) }
                parent.addView(overlay, ViewGroup.LayoutParams(VS_MATCH, VS_MATCH))
            } catch (ignored: Throwable) {}
        }

        /**
         * Does nothing when the view is already detached.
         */
        private fun removeView(v: View) {
            try { (v.parent as? ViewGroup)?.removeView(v) } catch (_: Throwable) {}
        }

        @SuppressLint("SetTextI18n")
        private fun saveToAlbum() {
            // Downloads the composed video to a cache file named with the current time, then
            // copies it into the gallery. The finally block deletes the temp file whether or not
            // the copy worked, and the outcome is reported by a toast on the UI thread.
            if (lastVideoUrl.isEmpty()) { toast("还没有成片"); return }
            toast("正在下载成片…")
            bg {
                try {
                    val tmp = File(act.cacheDir, "beldelin_vs_${System.currentTimeMillis()}.mp4")
                    val ok = try {
                        downloadTo(lastVideoUrl, tmp)
                        saveVideoToGallery(tmp)
                    } finally { tmp.delete() }
                    ui { if (ok) toast("已保存到相册") else toast("保存失败") }
                } catch (e: Throwable) {
                    val msg = e.message ?: ""
                    // A message containing "Permission" gets a storage-permission hint; everything
                    // else gets a plain failure text.
                    ui { toast(if (msg.contains("Permission")) "保存失败：无存储权限" else "保存失败") }
                }
            }
        }

        /**
         * Connect timeout 15 s, read timeout 180 s, redirects followed. The body is copied in 64
         * KiB chunks, and the connection is closed in finally even when the copy fails.
         */
        private fun downloadTo(url: String, dest: File) {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 180_000
            conn.instanceFollowRedirects = true
            try {
                conn.inputStream.use { ins ->
                    FileOutputStream(dest).use { os ->
                        val buf = ByteArray(65536)
                        while (true) {
                            val n = ins.read(buf)
                            // Stops when read returns -1 at the end of the stream, or 0.
                            if (n <= 0) break
                            os.write(buf, 0, n)
                        }
                        os.flush()
                    }
                }
            } finally { conn.disconnect() }
        }

        /**
         * On Android 10 and later it inserts a MediaStore row in a Movies subfolder with
         * IS_PENDING=1, streams the file in, then clears IS_PENDING, so other apps see the video
         * only once it is complete. Older versions copy the file into the public Movies subfolder
         * and register its path through DATA. The temp file's name becomes the display name.
         */
        private fun saveVideoToGallery(f: File): Boolean {
            val cr = act.contentResolver
            val name = f.name
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, name)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/青禾工坊")
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
                // A failed insert returns false, which saveToAlbum reports as a save failure.
                val uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return false
                val os = cr.openOutputStream(uri)
                if (os != null) { os.use { o -> FileInputStream(f).use { fis -> fis.copyTo(o) }; o.flush() } }
                val clr = ContentValues().apply { put(MediaStore.Video.Media.IS_PENDING, 0) }
                cr.update(uri, clr, null, null)
                return true
            } else {
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "青禾工坊")
                // Creates the folder the first time; the file is then copied in with the same
                // name.
                if (!dir.exists()) dir.mkdirs()
                val dst = File(dir, name)
                FileInputStream(f).use { fis -> FileOutputStream(dst).use { fis.copyTo(it) } }
                @Suppress("DEPRECATION")
                val values = ContentValues().apply { put(MediaStore.Video.Media.DATA, dst.absolutePath) }
                cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                return true
            }
        }

        private fun shareNow() {
            // Shares a text message that contains the URL, not the video file, through the system
            // chooser. If no chooser can start, a toast reports the failure.
            if (lastVideoUrl.isEmpty()) { toast("还没有成片"); return }
            try {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "video/*"
                    putExtra(Intent.EXTRA_TEXT, "我用青禾工坊 AI 视频制作的分镜成片：$lastVideoUrl")
                }
                act.startActivity(Intent.createChooser(intent, "分享成片"))
            } catch (ignored: Throwable) { toast("分享失败") }
        }
    }
}

// 视频制片工坊的公共常量与工具
internal val VS_STYLE_IDS = arrayOf("science","ecommerce","story","talking","beldelin","guofeng","fresh","tech")
/**
 * The VS_STYLE_* arrays are parallel: entry i of the names, descriptions and gradients describes
 * VS_STYLE_IDS[i], and the id is what goes to the server as "style".
 */
internal val VS_STYLE_NAMES = arrayOf("科普","带货","故事","口播","茶坊风","国风","清新","科技")
internal val VS_STYLE_DESCS = arrayOf("知识讲解 · 严谨清晰","产品种草 · 强转化","剧情叙事 · 有温度","真人出镜 · 讲干货","云岭茶坊 · 品牌调性","水墨 · 东方美学","自然 · 治愈系","未来感 · 数码")
/**
 * Each pair holds the start and end colour of a card's left-to-right gradient.
 */
internal val VS_STYLE_GRAD = arrayOf(
    arrayOf("#2563EB","#60A5FA"), arrayOf("#DB2777","#F472B6"), arrayOf("#7C3AED","#A78BFA"),
    arrayOf("#EA580C","#FDBA74"), arrayOf("#B3261E","#E57373"), arrayOf("#047857","#6EE7B7"),
    arrayOf("#0891B2","#67E8F9"), arrayOf("#1E293B","#64748B"))
/**
 * Same values as ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT.
 */
internal const val VS_MATCH = -1
internal const val VS_WRAP = -2
private const val VS_TAG = 2131727104
/**
 * Equal to the tag set on the workbench overlay. vsHideLegacyContent skips children tagged with
 * this value or with VS_TAG.
 */
private const val VS_OVTAG = 2131727105
/**
 * Palette as #RRGGBB strings for Color.parseColor; the same values appear as literals in the
 * workbench code.
 */
private const val VS_BG = "#F4F6FA"
private const val VS_CARD = "#FFFFFF"
private const val VS_TEXT = "#1A2333"
private const val VS_SUB = "#6B7280"
private const val VS_LINE = "#E5E7EB"
private const val VS_BRAND = "#B3261E"
private const val VS_BRAND_SOFT = "#FDE8E6"
private const val VS_OK = "#059669"
/**
 * Resolved once, when the file's top-level properties are first initialised, so every vsReq in the
 * process uses the same base.
 */
private val VS_BASE: String = vsResolveBase()

/**
 * Tries a public static field BASE first, then a static getter. A result that is empty or not a
 * String falls through to the built-in default.
 */
private fun vsResolveBase(): String {
    // base URL 通过反射从 TeaApi 获取，取不到时用默认地址
    try {
        val c = Class.forName("com.beldelin.tea.mobile.tea.TeaApi")
        try {
            val f = c.getField("BASE")
            f.isAccessible = true
            val v = f.get(null)
            if (v is String && v.isNotEmpty()) return v
        } catch (e: Throwable) {}
        val m = c.getMethod("getBASE")
        val v = m.invoke(null)
        if (v is String && v.isNotEmpty()) return v
    } catch (e: Throwable) {}
    return "https://studio.example"
}

/**
 * Converts dp to pixels and truncates. Example: at density 2.75, 3 dp is 8.25 px, which becomes 8.
 */
internal fun vsDp(c: Context, n: Int): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), c.resources.displayMetrics).toInt()

/**
 * Scans every value in that preference file and returns the first string longer than 40 characters
 * that starts with "eyJ", so no key name is needed. When several values match, the map's iteration
 * order decides. When none matches, it returns an empty string, and vsReq then sends just "Bearer
 * ".
 */
internal fun vsToken(c: Context): String {
    // 复用 App 已有的登录 token：遍历存储迭代值，取 JWT（不依赖键名）
    try {
        for ((_, v) in c.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).all) {
            val s = v?.toString() ?: continue
            if (s.length > 40 && s.startsWith("eyJ")) return s
        }
    } catch (e: Throwable) {}
    return ""
}

/**
 * Blocking request with a 15 s connect timeout and the caller's read timeout; a body, when given,
 * is sent as UTF-8 JSON. A status of 400 or above reads the error stream instead of throwing, so
 * the caller gets the server's JSON. A missing stream or an unparsable body yields an empty
 * object, and exceptions come only from connection or IO failures.
 */
@Throws(IOException::class)
internal fun vsReq(method: String, path: String, body: JSONObject?, tok: String, readTimeout: Int): JSONObject {
    val conn = (URL(VS_BASE + path).openConnection() as HttpURLConnection)
    conn.requestMethod = method
    conn.connectTimeout = 15000
    conn.readTimeout = readTimeout
    conn.setRequestProperty("Authorization", "Bearer $tok")
    conn.setRequestProperty("Accept", "application/json")
    try {
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { os ->
                os.write(body.toString().toByteArray(Charsets.UTF_8)); os.flush()
            }
        }
        val code = conn.responseCode
        val stream = if (code >= 400) conn.errorStream else conn.inputStream
        if (stream == null) return JSONObject()
        val sb = StringBuilder()
        BufferedReader(InputStreamReader(stream, "UTF-8")).use { br ->
            var line = br.readLine()
            // Lines are joined without separators, which does not affect JSON parsing.
            while (line != null) { sb.append(line); line = br.readLine() }
        }
        return try { JSONObject(sb.toString()) } catch (e: Throwable) { JSONObject() }
    } finally { conn.disconnect() }
}

/**
 * A stroke width of 0 or less gives no border, which is how callers ask for a plain filled shape.
 */
internal fun vsRound(color: Int, radius: Int, strokeW: Int, strokeColor: Int): GradientDrawable {
    val d = GradientDrawable(); d.shape = GradientDrawable.RECTANGLE
    d.setColor(color); d.cornerRadius = radius.toFloat()
    if (strokeW > 0) d.setStroke(strokeW, strokeColor)
    return d
}

/**
 * Both colours go through Color.parseColor, which throws for a malformed string.
 */
internal fun vsGrad(a: String, b: String, radius: Int): GradientDrawable {
    val d = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(Color.parseColor(a), Color.parseColor(b)))
    d.cornerRadius = radius.toFloat()
    return d
}

// 取得 Activity 的内容容器（找不到时退回 decorView），不碰子节点
internal fun vsFindContent(act: Activity): ViewGroup? {
    try {
        // Prefers the Activity's content frame and falls back to the window's decor view only when
        // the content frame is not a ViewGroup.
        val c = act.findViewById<View>(android.R.id.content)
        if (c is ViewGroup) return c
    } catch (e: Throwable) {}
    try {
        val d = act.window?.decorView
        if (d is ViewGroup) return d
    } catch (e: Throwable) {}
    return null
}

// 隐藏原 content 里的子节点（跳过带制片层标记的节点），只改可见性，不移除、不 deep copy
internal fun vsHideLegacyContent(content: ViewGroup) {
    try {
        val count = content.childCount
        for (i in 0 until count) {
            val ch = content.getChildAt(i) ?: continue
            // The tag is compared with equals against the boxed Int, so the workbench overlay
            // stays visible while its siblings are set GONE. Children added after this call are
            // left alone.
            if (ch.tag == VS_OVTAG || ch.tag == VS_TAG) continue
            try { ch.visibility = View.GONE } catch (e: Throwable) {}
        }
    } catch (e: Throwable) {}
}
