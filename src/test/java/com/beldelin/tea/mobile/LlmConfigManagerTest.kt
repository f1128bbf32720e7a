/*
 * Checks on the ad creation screen that the script action and the video action each need their own
 * configuration. With a language-model key present and no video key, the script request goes out
 * and no dialog appears, while the video button raises the configuration prompt and sends nothing.
 * setUp commits the bearer token first, and the last assertions confirm that both config routes
 * were called with it.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** LlmConfigManager lets an AI action run only when a model of its own type is configured. */
@RunWith(RobolectricTestRunner::class)
class LlmConfigManagerTest {
    private val token = "eyJ" + "l".repeat(60)

    @Before
    fun setUp() {
        Backend.start(); Backend.reset()
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", token).commit()
    }

    @Test
    fun languageModelRunsTheScriptActionButVideoNeedsItsOwnModel() {
        Backend.on("GET", "/api/tea/llm/config", """{"success":true,"data":{"hasKey":true}}""")
        Backend.on("GET", "/api/user/video-model-config", """{"success":true,"data":{"hasVideoKey":false}}""")
        Backend.on("POST", "/api/ai/optimize-ad-script", """{"success":true,"data":{"content":"一杯好茶"}}""")
        val a = Robolectric.buildActivity(AdCreateActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.adInput).setText("好茶")
        a.findViewById<View>(R.id.adOptBtn).performClick()
        waitUntil("script action ran") { Backend.take("POST", "/api/ai/optimize-ad-script") != null }
        // No dialog at this point shows that the script action was not blocked by the missing
        // video key.
        assertNull(ShadowDialog.getLatestDialog())
        a.findViewById<View>(R.id.adGenBtn).performClick()
        waitUntil("prompt") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("需要模型配置", d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Showing the prompt means the video generation request is never sent.
        assertNull(Backend.take("POST", "/api/ai/generate-ad-video"))
        // Each config lookup must carry the stored token as a Bearer header.
        assertEquals("Bearer $token", Backend.take("GET", "/api/tea/llm/config")!!.getHeader("Authorization"))
        assertEquals("Bearer $token", Backend.take("GET", "/api/user/video-model-config")!!.getHeader("Authorization"))
    }
}
