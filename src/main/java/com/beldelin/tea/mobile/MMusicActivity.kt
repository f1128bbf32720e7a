/*
 * Runs an AI song-creation screen. Chip selections for style, instruments, voice, provider and
 * reasoning mode, plus the BPM and duration steppers, are held in fields. Each action button
 * builds a JSONObject from those fields and the text inputs, then passes it to doNet with a NET_
 * constant. doNet posts the request in a main-dispatcher coroutine and sends the reply to
 * onNetResult, which switches on that constant to fill in lyrics or the plan, start playback, or
 * schedule polling through the main-thread handler. A render reply carries either an audioUrl,
 * which is played at once through a single MediaPlayer, or a taskId, which is polled every 8
 * seconds up to 20 times.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.graphics.Rect
import android.graphics.Typeface
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

// AI 音乐创作页：作词、创作方案（歌词+乐谱）与歌曲生成/播放。
class MMusicActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Read once in onCreate and passed to every request. It stays empty when the preference is
     * missing.
     */
    private var token = ""
    private lateinit var scope: CoroutineScope
    private lateinit var handler: Handler

    private var styleIndex = 0            // 风格 (0 古风)
    /**
     * Holds indices into instNames, not names. toggleInst adds or removes an index, so an index
     * appears at most once.
     */
    private val instruments = mutableListOf<Int>()
    private var voice = "female"
    private var bpm = 120
    private var provider = "mureka"       // mureka | yue2 | suno
    private var cot = "full"              // full | melody | off

    // —— 创作方案（智能体生成后填入）——
    private var lyrics = ""
    /**
     * Last ABC score taken from a plan reply. Requests read the mmAbc view instead, so user edits
     * are sent.
     */
    private var abc = ""
    private var style = ""                // 后端返回的风格指令
    /**
     * Set by fillPlan and sent by renderSong. A plan reply without a seed resets it to 0.
     */
    private var seed = 0                  // 方案种子
    private var duration = 90             // 目标时长(秒)

    /**
     * Remembered so that a NET_POLL reply can reschedule polling for the same task.
     */
    private var taskId = ""
    private var audioUrl = ""
    /**
     * Counts polls scheduled for the current task. A new taskId or a direct audioUrl resets it to
     * 0.
     */
    private var pollCount = 0

    private var player: MediaPlayer? = null
    /**
     * playing is true only between onPrepared and a pause or release. preparing blocks togglePlay
     * while prepareAsync is still pending.
     */
    private var playing = false
    private var preparing = false

    /**
     * Array positions line up with styleNames, so chip index i sends styleNames[i] as the style.
     */
    private val styleIds = intArrayOf(R.id.mmStyle0, R.id.mmStyle1, R.id.mmStyle2, R.id.mmStyle3,
        R.id.mmStyle4, R.id.mmStyle5, R.id.mmStyle6, R.id.mmStyle7, R.id.mmStyle8, R.id.mmStyle9)
    private val styleNames = arrayOf("古风", "流行", "史诗", "电影感", "电子", "爵士", "氛围", "摇滚", "管弦乐", "Lo-Fi")
    private val instIds = intArrayOf(R.id.mmInst0, R.id.mmInst1, R.id.mmInst2, R.id.mmInst3,
        R.id.mmInst4, R.id.mmInst5, R.id.mmInst6, R.id.mmInst7)
    private val instNames = arrayOf("钢琴", "吉他", "古筝", "二胡", "笛子", "小提琴", "架子鼓", "合成器")
    /**
     * Order must match the full/melody/off index mapping in refreshCotChips.
     */
    private val cotIds = intArrayOf(R.id.mmCotFull, R.id.mmCotMelody, R.id.mmCotOff)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mmusic)
        // Created before any button is bound or checkAccess runs, because doNet launches into this
        // scope. SupervisorJob keeps one failed request from cancelling the others.
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        handler = Handler(Looper.getMainLooper())
        token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""

        listOf(R.id.mmBack, R.id.mmHistoryBtn,
            R.id.mmStyle0, R.id.mmStyle1, R.id.mmStyle2, R.id.mmStyle3, R.id.mmStyle4, R.id.mmStyle5, R.id.mmStyle6,
            R.id.mmStyle7, R.id.mmStyle8, R.id.mmStyle9, R.id.mmInst0, R.id.mmInst1, R.id.mmInst2, R.id.mmInst3,
            R.id.mmInst4, R.id.mmInst5, R.id.mmInst6, R.id.mmInst7,
            R.id.mmVoiceMale, R.id.mmVoiceFemale, R.id.mmVoiceChorus, R.id.mmVoiceInst,
            R.id.mmBpmMinus, R.id.mmBpmPlus, R.id.mmLyricsBtn,
            R.id.mmProvMureka, R.id.mmProvSuno, R.id.mmSaveKeyBtn,
            R.id.mmGenBtn, R.id.mmPlayBtn,
            R.id.mmPlanBtn, R.id.mmCotFull, R.id.mmCotMelody, R.id.mmCotOff, R.id.mmReviseBtn,
            R.id.mmProvYue2, R.id.mmDurMinus, R.id.mmDurPlus).forEach { bind(it) }

        // Paints every chip group and stepper from the default field values before the first
        // click.
        refreshStyleChips(); refreshInstChips(); refreshVoiceChips(); refreshProvChips(); refreshCotChips()
        updateBpm(); updateDuration()
        // Fires the access request at startup, so the plan and render buttons are enabled or
        // disabled by the reply.
        checkAccess()
    }

    /**
     * findViewById may return null here, so ids missing from the layout are skipped instead of
     * crashing.
     */
    fun bind(id: Int) { findViewById<View?>(id)?.setOnClickListener(this) }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.mmBack -> finish()
            R.id.mmHistoryBtn -> showVersions()
            // Each chip id maps to its position in styleIds, so the index passed must match that
            // array.
            R.id.mmStyle0 -> selectStyle(0); R.id.mmStyle1 -> selectStyle(1); R.id.mmStyle2 -> selectStyle(2)
            R.id.mmStyle3 -> selectStyle(3); R.id.mmStyle4 -> selectStyle(4); R.id.mmStyle5 -> selectStyle(5)
            R.id.mmStyle6 -> selectStyle(6); R.id.mmStyle7 -> selectStyle(7); R.id.mmStyle8 -> selectStyle(8)
            R.id.mmStyle9 -> selectStyle(9)
            R.id.mmInst0 -> toggleInst(0); R.id.mmInst1 -> toggleInst(1); R.id.mmInst2 -> toggleInst(2)
            R.id.mmInst3 -> toggleInst(3); R.id.mmInst4 -> toggleInst(4); R.id.mmInst5 -> toggleInst(5)
            R.id.mmInst6 -> toggleInst(6); R.id.mmInst7 -> toggleInst(7)
            R.id.mmVoiceMale -> selectVoice("male"); R.id.mmVoiceFemale -> selectVoice("female")
            R.id.mmVoiceChorus -> selectVoice("chorus"); R.id.mmVoiceInst -> selectVoice("instrumental")
            R.id.mmBpmMinus -> bpmMinus(); R.id.mmBpmPlus -> bpmPlus()
            R.id.mmLyricsBtn -> genLyrics()
            R.id.mmProvMureka -> selectProvider("mureka"); R.id.mmProvSuno -> selectProvider("suno")
            R.id.mmSaveKeyBtn -> saveConfig()
            R.id.mmGenBtn -> renderSong()
            R.id.mmPlayBtn -> togglePlay()
            R.id.mmPlanBtn -> genPlan()
            R.id.mmCotFull -> selectCot("full"); R.id.mmCotMelody -> selectCot("melody"); R.id.mmCotOff -> selectCot("off")
            R.id.mmReviseBtn -> revisePlan()
            R.id.mmProvYue2 -> selectProvider("yue2")
            R.id.mmDurMinus -> durMinus(); R.id.mmDurPlus -> durPlus()
        }
    }

    // ---------- 音乐模型配置 ----------
    // 将服务商、模型、地址与 API Key 提交到后端 /api/music/config
    fun saveConfig() {
        val keyInput = textOf(R.id.mmKeyInput)
        val baseUrl = textOf(R.id.mmBaseInput)
        val modelInput = textOf(R.id.mmModelInput)
        try {
            val req = JSONObject().apply {
                put("provider", provider)
                put("model", modelInput)
                put("baseUrl", baseUrl)
                put("apiKey", keyInput)
            }
            // launch on Dispatchers.Main is dispatched later rather than run inline, so the
            // setStatus below shows first and the reply's status replaces it afterwards.
            doNet(NET_CONFIG, "/api/music/config", req)
            setStatus("正在保存配置...")
        } catch (e: Exception) {
            toast("保存失败")
        }
    }

    // ---------- 风格 / 乐器 / 人声 / BPM ----------
    fun selectStyle(i: Int) { styleIndex = i; refreshStyleChips() }
    fun refreshStyleChips() {
        styleIds.forEachIndexed { idx, _ ->
            val tv = styleView(idx); if (idx == styleIndex) chipOn(tv) else chipOff(tv)
        }
    }
    fun styleView(i: Int): TextView = findViewById(styleIds[i])

    fun toggleInst(i: Int) {
        // Toggles membership. Tapping the same instrument twice leaves the list as it was.
        if (instruments.contains(i)) instruments.remove(i) else instruments.add(i)
        refreshInstChips()
    }
    fun refreshInstChips() {
        instIds.forEachIndexed { idx, id ->
            val tv = findViewById<TextView>(id)
            if (instruments.contains(idx)) chipOn(tv) else chipOff(tv)
        }
    }

    fun selectVoice(v: String) { voice = v; refreshVoiceChips(); toast("已选择人声：" + voiceLabel()) }
    /**
     * Any unknown voice string, including "instrumental", maps to index 3.
     */
    fun voiceIndex(): Int = when (voice) { "male" -> 0; "female" -> 1; "chorus" -> 2; else -> 3 }
    fun voiceLabel(): String = arrayOf("男声", "女声", "合唱", "纯音乐")[voiceIndex()]
    fun refreshVoiceChips() {
        val ids = intArrayOf(R.id.mmVoiceMale, R.id.mmVoiceFemale, R.id.mmVoiceChorus, R.id.mmVoiceInst)
        val idx = voiceIndex()
        ids.forEachIndexed { i, id ->
            (findViewById<View?>(id))?.let { if (i == idx) chipOn(it as TextView) else chipOff(it as TextView) }
        }
        (findViewById<View?>(R.id.mmVoiceCur))?.let { (it as TextView).text = voiceLabel() }
    }

    /**
     * Steps by 5 and clamps to 40..200. From 120, sixteen presses reach 40 and further presses
     * stay there.
     */
    fun bpmMinus() { bpm -= 5; if (bpm < 40) bpm = 40; updateBpm() }
    fun bpmPlus() { bpm += 5; if (bpm > 200) bpm = 200; updateBpm() }
    fun updateBpm() { findViewById<TextView>(R.id.mmBpmValue).text = "$bpm" }
    /**
     * Steps by 5 and clamps to 15..300 seconds. From the default 90, fifteen presses down reach
     * 15.
     */
    fun durMinus() { duration -= 5; if (duration < 15) duration = 15; updateDuration() }
    fun durPlus() { duration += 5; if (duration > 300) duration = 300; updateDuration() }
    fun updateDuration() { findViewById<TextView>(R.id.mmDurValue).text = "$duration 秒" }

    fun selectProvider(p: String) { provider = p; refreshProvChips() }
    fun refreshProvChips() {
        val mu = findViewById<TextView>(R.id.mmProvMureka)
        val su = findViewById<TextView>(R.id.mmProvSuno)
        val yu = findViewById<View?>(R.id.mmProvYue2)
        // Without the yue2 chip in the layout, the method returns before touching the other two
        // chips, so they keep their previous colours.
        if (yu == null) return
        val yu2 = yu as TextView
        when (provider) {
            "yue2" -> { chipOn(yu2); chipOff(mu); chipOff(su) }
            "suno" -> { chipOn(su); chipOff(mu); chipOff(yu2) }
            else -> { chipOn(mu); chipOff(su); chipOff(yu2) }
        }
    }

    fun selectCot(c: String) { cot = c; refreshCotChips() }
    fun refreshCotChips() {
        val idx = when (cot) { "melody" -> 1; "off" -> 2; else -> 0 }
        cotIds.forEachIndexed { i, id -> val tv = findViewById<TextView>(id); if (i == idx) chipOn(tv) else chipOff(tv) }
    }

    /**
     * The selected style is bold at 14sp, and chipOff restores the regular 13sp look. Every
     * refresh method relies on these two.
     */
    fun chipOn(tv: TextView) { tv.setBackgroundColor(0xFF6366F1.toInt()); tv.setTextColor(0xFFFFFFFF.toInt()); tv.typeface = Typeface.DEFAULT_BOLD; tv.textSize = 14f }
    fun chipOff(tv: TextView) { tv.setBackgroundColor(0xFFEEF1F6.toInt()); tv.setTextColor(0xFF4A5568.toInt()); tv.typeface = Typeface.DEFAULT; tv.textSize = 13f }

    // ---------- AI 生成歌词（LLM）----------
    // 由服务端 /api/music/generate 只生成歌词（onlyLyrics）
    fun genLyrics() {
        val prompt = textOf(R.id.mmPrompt)
        if (prompt.isEmpty()) { toast("请先输入一句话描述你的歌"); return }
        setStatus("AI 正在创作歌词...")
        try {
            val req = JSONObject().apply {
                put("style", styleName(styleIndex))
                put("prompt", prompt)
                // The lyrics request always sends a fixed 60 seconds, not the duration stepper
                // value.
                put("duration", 60)
                put("bpm", bpm)
                put("instruments", instrumentsJson())
                put("voice", voice)
                // This flag asks the same generate endpoint for text only. The reply is handled
                // under NET_LYRICS.
                put("onlyLyrics", true)
            }
            doNet(NET_LYRICS, "/api/music/generate", req)
        } catch (e: Exception) { toast("请求参数构建失败") }
    }

    // ---------- AI 生成音乐（Mureka / Suno）----------
    // 由服务端 /api/music/generate 生成歌曲
    fun genMusic() {
        val lyrics = textOf(R.id.mmLyrics)
        if (lyrics.isEmpty()) { toast("请先创作歌词（或手动填写歌词）"); return }
        setStatus("音乐生成中，请耐心等待…")
        val model = textOf(R.id.mmModelInput)
        try {
            val req = JSONObject().apply {
                put("style", styleName(styleIndex))
                put("prompt", lyrics)
                put("lyrics", lyrics)
                put("title", "AI 原创歌曲")
                put("duration", 60)
                put("bpm", bpm)
                put("instruments", instrumentsJson())
                put("voice", voice)
                put("provider", provider)
                put("model", model)
            }
            doNet(NET_GEN, "/api/music/generate", req)
        } catch (e: Exception) { toast("请求参数构建失败") }
    }


    // ---------- 智能体：创作方案（歌词+乐谱）----------
    fun genPlan() {
        val prompt = textOf(R.id.mmPrompt)
        if (prompt.isEmpty()) { toast("请先输入一句话描述你的歌"); return }
        setStatus("正在生成创作方案（歌词 + 乐谱）…")
        try {
            val req = JSONObject().apply {
                put("prompt", prompt)
                put("language", "zh")
                put("genre", styleName(styleIndex))
                put("vocal", voice)
                put("instruments", instrumentsJson())
                put("bpm", bpm)
                // Unlike the lyrics request, the plan sends the user-chosen duration and the
                // reasoning mode.
                put("duration", duration)
                put("cot", cot)
            }
            doNet(NET_PLAN, "/api/music/plan", req)
        } catch (e: Exception) { toast("请求参数构建失败") }
    }

    fun revisePlan() {
        val instruction = textOf(R.id.mmReviseInput)
        if (instruction.isEmpty()) { toast("请输入修改指令"); return }
        setStatus("AI 正在修改创作方案…")
        try {
            val req = JSONObject().apply {
                put("instruction", instruction)
                // Sends the current, possibly hand-edited, lyrics and score from the views, so the
                // revision starts from what the user sees.
                put("lyrics", textOf(R.id.mmLyrics))
                put("abc", textOf(R.id.mmAbc))
                // Uses the style field from the last plan reply, not the mmStyleText view that
                // renderSong reads.
                put("style", style)
                put("cot", cot)
                put("bpm", bpm)
            }
            doNet(NET_REVISE, "/api/music/revise", req)
        } catch (e: Exception) { toast("请求参数构建失败") }
    }

    fun fillPlan(p: JSONObject) {
        // Each text part is replaced only when the reply has a non-empty value. Omitted parts keep
        // their previous field and view contents.
        p.optString("style", "").let { if (it.isNotEmpty()) { style = it; findViewById<TextView>(R.id.mmStyleText).text = it } }
        p.optString("lyrics", "").let { if (it.isNotEmpty()) { lyrics = it; findViewById<TextView>(R.id.mmLyrics).text = it } }
        p.optString("abc", "").let { if (it.isNotEmpty()) { abc = it; findViewById<TextView>(R.id.mmAbc).text = it } }
        p.optString("cot", "").let { if (it.isNotEmpty()) cot = it }
        // BPM falls back to the current value when absent. The seed below falls back to 0 instead.
        bpm = p.optInt("bpm", bpm)
        seed = p.optInt("seed", 0)
        // Redraws the controls whose fields may have changed, so chips and the BPM label match the
        // new plan.
        refreshCotChips(); updateBpm(); refreshVoiceChips()
        scrollToView(R.id.mmStyleText)
        findViewById<TextView>(R.id.mmSeed).text = "种子 seed：$seed"
        findViewById<TextView>(R.id.mmStep).text = "方案已生成：可编辑歌词与乐谱，或用下方「智能体编辑」继续修改，然后渲染歌曲"
    }

    fun renderSong() {
        val lyricsIn = textOf(R.id.mmLyrics)
        if (lyricsIn.isEmpty()) { toast("请先生成创作方案（或填写歌词）"); return }
        setStatus("正在渲染歌曲…")
        try {
            val req = JSONObject().apply {
                // Style comes from the editable view, so a user edit to the plan's style
                // instruction reaches the render.
                put("style", textOf(R.id.mmStyleText))
                put("lyrics", lyricsIn)
                put("abc", textOf(R.id.mmAbc))
                put("cot", cot)
                put("seed", seed)
                put("bpm", bpm)
                put("duration", duration)
                put("instruments", instrumentsJson())
                put("voice", voice)
                put("provider", provider)
            }
            // Shares NET_GEN with generate, so the reply is read the same way: audioUrl means play
            // now, taskId means poll.
            doNet(NET_GEN, "/api/music/render", req)
        } catch (e: Exception) { toast("请求参数构建失败") }
    }

    // ---------- 网络请求 ----------
    // 在协程中调用后端接口，成功交给 onNetResult，任何异常交给 onNetError
    fun doNet(action: Int, path: String, json: JSONObject) {
        // The coroutine starts on the main dispatcher and resumes there after postJson returns.
        // onNetResult and onNetError can therefore update views directly.
        scope.launch {
            try {
                val resp = ImApi.postJson(token, path, json)
                onNetResult(action, resp)
            } catch (e: Throwable) {
                onNetError(action, e)
            }
        }
    }

    fun checkAccess() {
        doNet(NET_ACCESS, "/api/music/access", JSONObject())
    }

    fun showVersions() {
        doNet(NET_VERSIONS, "/api/music/versions", JSONObject())
    }

    fun onNetResult(action: Int, resp: JSONObject) {
        // A reply without a true success flag stops here, whatever the action, and shows the error
        // text or a generic failure.
        if (!resp.optBoolean("success")) {
            setStatus(resp.optString("error", "请求失败"))
            return
        }
        // Falls back to the whole reply when "data" is not an object. For versions, data holds an
        // array, so the whole reply goes to showVersionList, which reads the array from it.
        val data = resp.optJSONObject("data") ?: resp
        when (action) {
            NET_LYRICS -> {
                val text = data.optString("lyrics", "")
                if (text.isNotEmpty()) {
                    lyrics = text
                    findViewById<TextView>(R.id.mmLyrics).text = text
                    setStatus("✅ 歌词已生成，可修改后点『生成音乐歌曲』")
                } else {
                    setStatus("歌词生成失败：请在『我的-大模型』里配置可用的 LLM API Key")
                }
            }
            NET_GEN -> {
                val url = data.optString("audioUrl", "")
                if (url.isNotEmpty()) {
                    audioUrl = url
                    // A direct URL ends any polling count, so a later task starts from a fresh
                    // budget of 20.
                    pollCount = 0
                    playAudio(url)
                    showPlayer()
                    setStatus("✅ 音乐生成成功，正在播放")
                } else {
                    val tid = data.optString("taskId", "")
                    if (tid.isNotEmpty()) {
                        taskId = tid
                        pollCount = 0
                        setStatus("🎶 任务已提交，音乐生成中（约 1-3 分钟）")
                        // The first poll runs 8 seconds later. Later polls are chained from
                        // NET_POLL replies until audio arrives, a status containing "failed" is
                        // seen, or the cap is hit.
                        schedulePoll(tid)
                    } else {
                        setStatus(data.optString("error", "音乐生成失败"))
                    }
                }
            }
            NET_CONFIG -> { setStatus("✅ 音乐模型配置已保存"); toast("✅ 音乐模型配置已保存") }
            NET_POLL -> {
                val url = data.optString("audioUrl", "")
                if (url.isNotEmpty()) {
                    audioUrl = url
                    playAudio(url)
                    showPlayer()
                    setStatus("✅ 音乐生成完成，正在播放")
                } else {
                    val st = data.optString("status", "")
                    if (st.contains("failed")) setStatus("生成失败，请检查音乐模型 API Key 或稍后重试")
                    else schedulePoll(taskId)
                }
            }
            NET_PLAN -> fillPlan(data)
            NET_REVISE -> {
                fillPlan(data)
                // A reply without changeSummary clears the status line to an empty string.
                setStatus(data.optString("changeSummary", ""))
            }
            NET_VERSIONS -> showVersionList(data)
            NET_ACCESS -> applyAccess(data)
            else -> setStatus("完成")
        }
    }

    fun onNetError(action: Int, e: Throwable) {
        // The message text comes from the exception and may read "null" when the exception has no
        // message.
        val msg = "网络请求失败：${e.message}"
        setStatus(msg)
        toast(msg)
    }

    fun showVersionList(resp: JSONObject) {
        // Receives the whole reply, as explained in onNetResult, so the list is found under its
        // own "data" key.
        val arr = resp.optJSONArray("data")
        if (arr == null || arr.length() == 0) { toast("暂无生成记录"); return }
        val sb = StringBuilder()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped rather than failing the whole list.
            val o = arr.optJSONObject(i) ?: continue
            sb.append("v").append(o.optInt("versionNo", 0)).append("  ")
                .append(o.optString("status", "")).append("  ").append(o.optString("title", "")).append("\n")
        }
        AlertDialog.Builder(this).setTitle("生成记录 / 版本历史").setMessage(sb.toString())
            .setPositiveButton("关闭", null).show()
    }

    // 最多轮询 20 次，每次间隔 8 秒
    fun schedulePoll(tid: String) {
        // Increments before posting, so the cap is checked against polls already scheduled. Twenty
        // polls at 8 seconds cover about 160 seconds.
        if (pollCount >= 20) return
        pollCount++
        handler.postDelayed({ pollTask(tid) }, 8000L)
    }

    // 向后端查询任务进度
    fun pollTask(tid: String) {
        try {
            // The provider is read at poll time, so changing the provider chip while a task runs
            // changes what later polls send.
            val req = JSONObject().apply { put("provider", provider) }
            doNet(NET_POLL, "/api/music/task/$tid", req)
        } catch (e: Exception) { }
    }

    // ---------- 我的历史：刷新/查看 ----------
    fun showHistory() {
        if (taskId.isEmpty() || audioUrl.isEmpty()) {
            toast("本机暂无历史歌曲，可在网页版「音乐创作」查看全部记录")
            return
        }
        toast("正在刷新生成进度…")
        pollTask(taskId)
    }

    // 根据后端返回的权限启用创作按钮，并显示会员额度或不可用原因
    fun applyAccess(v: JSONObject) {
        val allowed = v.optBoolean("allowed")
        // Both creation buttons follow the same flag. When the views are missing, only the text
        // update is skipped.
        val mm = findViewById<View?>(R.id.mmPlanBtn); mm?.isEnabled = allowed
        val gen = findViewById<View?>(R.id.mmGenBtn); gen?.isEnabled = allowed
        val txt = if (allowed) {
            "💎 " + v.optString("tierName", "钻石会员") + " · 本月剩余 " + v.optInt("remaining", 0) + " / " + v.optInt("limit", 300) + " 首"
        } else {
            v.optString("reason", "仅钻石会员可创作，请在电脑端开通 VIP")
        }
        (findViewById<View?>(R.id.mmVip))?.let { (it as TextView).text = txt }
    }

    // ---------- 试听播放 ----------
    fun playAudio(url: String) {
        try {
            // Only one player exists at a time. Any previous track is released before a new one is
            // prepared.
            releasePlayer()
            val mp = MediaPlayer()
            player = mp; preparing = true
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mp.setDataSource(url)
            // Playback starts only after asynchronous preparation. Only at that point does the
            // button switch to pause.
            mp.setOnPreparedListener { preparing = false; it.start(); playing = true; updatePlayBtn() }
            mp.setOnErrorListener { _, _, _ ->
                if (player === mp) releasePlayer() else mp.release()
                updatePlayBtn(); toast("音频播放失败，可稍后重试"); true
            }
            mp.prepareAsync()
        } catch (e: Exception) {
            releasePlayer()
            toast("音频播放失败，可稍后重试")
        }
    }
    fun togglePlay() {
        val p = player
        if (p != null) {
            // Taps during preparation are ignored, because calling start or pause on an unprepared
            // MediaPlayer is not allowed.
            if (preparing) return
            if (playing) { p.pause(); playing = false; updatePlayBtn() } else { p.start(); playing = true; updatePlayBtn() }
        } else if (audioUrl.isNotEmpty()) {
            // After an error or release, the player is null, and a tap re-prepares from the last
            // known URL.
            playAudio(audioUrl)
        }
    }
    /**
     * Resets both flags along with the reference, so togglePlay treats the next tap as a fresh
     * start.
     */
    fun releasePlayer() { player?.release(); player = null; playing = false; preparing = false }
    fun showPlayer() { findViewById<View>(R.id.mmSongTitle).visibility = View.VISIBLE; updatePlayBtn() }
    fun updatePlayBtn() { findViewById<TextView>(R.id.mmPlayBtn).text = if (playing) "⏸" else "▶" }

    // ---------- 工具 ----------
    fun toast(s: String) { Toast.makeText(this, s, Toast.LENGTH_LONG).show() }
    fun setStatus(s: String) { findViewById<TextView>(R.id.mmStatus).text = s }
    /**
     * Trimmed text, so input made only of whitespace counts as empty in the guards above.
     */
    fun textOf(id: Int): String = findViewById<TextView>(id).text.toString().trim()
    // 请求把指定视图滚动到可见区域
    fun scrollToView(id: Int) {
        (findViewById<View?>(id))?.let { v ->
            val r = Rect(0, 0, v.width, v.height)
            // Asks parent views, such as an enclosing scroll view, to bring the whole view into
            // sight. A view with no size yet gives an empty rectangle.
            v.requestRectangleOnScreen(r)
        }
    }
    /**
     * Out-of-range indices fall back to the first style name instead of throwing.
     */
    fun styleName(i: Int): String = styleNames.getOrElse(i) { "古风" }
    fun instName(i: Int): String = instNames.getOrElse(i) { "钢琴" }
    fun instrumentsJson(): JSONArray {
        // Iterates indices 0..7 rather than the list, so names come out in chip order. Selecting 6
        // and then 0 sends ["钢琴", "架子鼓"].
        val arr = JSONArray(); for (i in 0 until 8) if (instruments.contains(i)) arr.put(instName(i)); return arr
    }

    companion object {
        /**
         * Request tags passed to doNet and matched in onNetResult. NET_GEN serves both generate
         * and render.
         */
        const val NET_LYRICS = 1; const val NET_CONFIG = 2; const val NET_GEN = 3
        const val NET_POLL = 4; const val NET_PLAN = 5; const val NET_REVISE = 6
        const val NET_VERSIONS = 7; const val NET_ACCESS = 8
    }
    override fun onDestroy() {
        super.onDestroy()
        // Pending polls are removed first, so none can launch into the scope cancelled next. The
        // player is released last, stopping any playback.
        handler.removeCallbacksAndMessages(null)
        scope.cancel()
        releasePlayer()
    }
}
