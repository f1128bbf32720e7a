/*
 * Drives MAvatarActivity. start() opens it and waits until the status request is recorded and the
 * enabled label is filled in, so each test begins after the first load. Tests then edit fields and
 * tap toggles and buttons by id, and read back either labels or the JSON bodies of recorded POSTs
 * through body(). Loading status into labels and community chips, saving toggles and a time
 * window, uploading scripts, starting learning, testing a reply and clearing everything after
 * confirmation are each covered.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The AI butler page (MAvatarActivity) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MAvatarActivityTest {
    private val token = "eyJ" + "a".repeat(60)

    @Before
    fun setUp() {
        Backend.start(); Backend.reset()
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", token).commit()
    }

    private fun start(): MAvatarActivity {
        val a = Robolectric.buildActivity(MAvatarActivity::class.java).setup().get()
        // Both conditions are needed, since the request can be recorded before its reply has
        // reached the labels.
        waitUntil("status") { Backend.take("GET", "/api/avatar/status") != null && a.text(R.id.avEnabled).isNotEmpty() }
        return a
    }

    private fun MAvatarActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MAvatarActivity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * readUtf8 empties the okio Buffer it reads, so reading a clone keeps the recorded body
     * readable if the same request is taken again.
     */
    private fun body(path: String) = JSONObject(Backend.take("POST", path)!!.body.clone().readUtf8())
    /**
     * Chips are the direct children of the communities row, taken by position.
     */
    private fun chip(a: MAvatarActivity, i: Int) = a.findViewById<LinearLayout>(R.id.avCommunities).getChildAt(i) as Button

    @Test
    fun statusAndSettingsLoad() {
        Backend.on("GET", "/api/avatar/status", """{"success":true,"data":{"exists":true,"name":"小茶","persona":"温和",
            "knowledge_base":"茶经","hasTalkbook":true,"settings":{"enabled":true,"autoCommentReply":true,"autoFollowBack":true,
            "timeStart":"08:30","timeEnd":"22:00","communities":["friend","city"]}}}""")
        val a = start()
        assertEquals("小茶", a.text(R.id.avName)); assertEquals("温和", a.text(R.id.avPersona)); assertEquals("茶经", a.text(R.id.avKnowledge))
        assertEquals("✅ 已启用", a.text(R.id.avEnabled))
        assertEquals("💬 评论自动回复：开", a.text(R.id.avAutoCmt))
        // autoWelcome is missing from the settings, so its label reads off.
        assertEquals("👋 新粉丝欢迎：关", a.text(R.id.avAutoWelcome))
        assertEquals("↩️ 自动回关：开", a.text(R.id.avAutoFollow))
        assertEquals("开始 08:30", a.text(R.id.avTimeStart)); assertEquals("结束 22:00", a.text(R.id.avTimeEnd))
        assertEquals("✅ 已上传话术", a.text(R.id.avTalkStat))
        // Selected chips use the blue colour and the rest grey; with communities friend and city,
        // chips 1 and 3 are the selected ones.
        assertEquals(listOf(0xFF666666.toInt(), 0xFF4F7DF9.toInt(), 0xFF666666.toInt(), 0xFF4F7DF9.toInt()),
            (0..3).map { chip(a, it).currentTextColor })
        assertEquals("Bearer $token", Backend.take("GET", "/api/avatar/status")!!.getHeader("Authorization"))
    }

    @Test
    fun togglesAndTimeWindowSaved() {
        Backend.on("POST", "/api/avatar/learn", """{"success":true}""")
        Backend.on("POST", "/api/avatar/settings", """{"success":true}""")
        val a = start()
        // Each tap flips one toggle from its loaded value; the saved body below shows enabled and
        // autoWelcome turned on.
        a.click(R.id.avEnabled); a.click(R.id.avAutoWelcome)
        a.click(R.id.avTimeEnd)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(21, 5); getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        waitUntil("time set") { a.text(R.id.avTimeEnd) == "结束 21:05" }
        chip(a, 3).performClick()
        a.findViewById<EditText>(R.id.avName).setText("管家")
        a.click(R.id.avSave)
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == "✅ 分身设置已保存" }
        // a new profile is created first, then the settings go with it
        assertEquals("管家", body("/api/avatar/learn").getString("name"))
        val b = body("/api/avatar/settings")
        assertEquals("管家", b.getString("name"))
        val s = b.getJSONObject("settings")
        assertEquals(true, s.getBoolean("enabled")); assertEquals(false, s.getBoolean("autoCommentReply"))
        assertEquals(true, s.getBoolean("autoWelcome")); assertEquals(false, s.getBoolean("autoFollowBack"))
        // timeStart was not touched and keeps 09:00; only the end changed to 21:05.
        assertEquals("09:00", s.getString("timeStart")); assertEquals("21:05", s.getString("timeEnd"))
        // Tapping chip 3 adds city to the selection, which already held public.
        assertEquals("""["public","city"]""", s.getJSONArray("communities").toString())
        assertEquals("Bearer $token", Backend.take("POST", "/api/avatar/settings")!!.getHeader("Authorization"))
    }

    @Test
    fun scriptsUploaded() {
        Backend.on("GET", "/api/avatar/status", """{"success":true,"data":{"exists":true,"settings":{}}}""")
        Backend.on("POST", "/api/avatar/scripts", """{"success":true,"data":{"chars":6}}""")
        val a = start()
        a.click(R.id.avUploadTalk)
        waitUntil("empty refused") { ShadowToast.getTextOfLatestToast() == "请先粘贴话术内容" }
        assertNull(Backend.take("POST", "/api/avatar/scripts"))
        // The surrounding spaces are trimmed before upload, as the content assertion shows.
        a.findViewById<EditText>(R.id.avTalkbook).setText(" 您好，欢迎 ")
        a.click(R.id.avUploadTalk)
        // The count in the label comes from the chars field of the reply, 6 here.
        waitUntil("uploaded") { a.text(R.id.avTalkStat) == "✅ 话术已上传（6 字）" }
        val b = body("/api/avatar/scripts")
        assertEquals("您好，欢迎", b.getString("content")); assertEquals("replace", b.getString("mode"))
    }

    @Test
    fun learnNow() {
        Backend.on("POST", "/api/avatar/learn", """{"success":true}""")
        val a = start()
        a.findViewById<EditText>(R.id.avPersona).setText("爱喝茶")
        a.click(R.id.avLearn)
        waitUntil("learning") { ShadowToast.getTextOfLatestToast() == "✅ 分身已开始学习（帖子/评论）" }
        val b = body("/api/avatar/learn")
        // With no name typed, learning sends the default name checked here.
        assertEquals("我的分身", b.getString("name")); assertEquals("爱喝茶", b.getString("persona"))
    }

    @Test
    fun replyTestedAndFailureReported() {
        // reply is empty, so the screen shows the text field as the answer.
        Backend.on("POST", "/api/avatar/reply", """{"success":true,"data":{"reply":"","text":"您好，我是小茶"}}""")
        val a = start()
        a.findViewById<EditText>(R.id.avMsg).setText("在吗")
        a.click(R.id.avReply)
        waitUntil("reply") { a.text(R.id.avReplyOut) == "您好，我是小茶" }
        assertEquals("在吗", body("/api/avatar/reply").getString("message"))
        Backend.on("POST", "/api/avatar/reply", """{"success":false,"error":"未配置模型"}""")
        a.click(R.id.avReply)
        waitUntil("error") { ShadowToast.getTextOfLatestToast() == "❌ 未配置模型" }
        // On failure the placeholder stays in the output and only the toast reports the error.
        assertEquals("分身思考中…", a.text(R.id.avReplyOut))
    }

    @Test
    fun clearAllAfterConfirming() {
        Backend.on("GET", "/api/avatar/status", """{"success":true,"data":{"exists":true,"name":"小茶","hasTalkbook":true,
            "settings":{"enabled":true,"communities":["clan"]}}}""")
        Backend.on("POST", "/api/avatar/sweep", """{"success":true}""")
        val a = start()
        a.click(R.id.avSweep)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        // Opening the confirmation alone must not send the sweep.
        assertNull(Backend.take("POST", "/api/avatar/sweep"))
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("cleared") { ShadowToast.getTextOfLatestToast() == "✅ 已清除" }
        // After clearing, the name and script status are emptied and the enabled label resets.
        assertEquals("", a.text(R.id.avName)); assertEquals("", a.text(R.id.avTalkStat))
        assertEquals("○ 未启用", a.text(R.id.avEnabled))
        assertEquals("Bearer $token", Backend.take("POST", "/api/avatar/sweep")!!.getHeader("Authorization"))
    }
}
