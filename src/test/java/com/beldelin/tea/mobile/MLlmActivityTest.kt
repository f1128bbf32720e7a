/*
 * Exercises MLlmActivity, which loads the saved model config and a provider catalogue, then saves
 * the choice, tests the connection, or saves a video model. setUp stores a token in
 * "beldelin_tea_pref", and every request is expected to carry it as a Bearer Authorization header.
 * It also sets the config reply (provider qwen, model qwen-plus, key present) and the catalogue.
 * start() waits until the spinners show the saved provider with its llm models, and every test
 * goes through it before acting. Posted bodies are read from a clone of the recorded buffer, so
 * reading leaves the request body intact.
 */
package com.beldelin.tea.mobile

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.fix.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The AI model page (MLlmActivity) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MLlmActivityTest {
    /**
     * The token is built at runtime, and tests only check that it comes back in the Authorization
     * header.
     */
    private val token = "eyJ" + "m".repeat(60)
    private val cfg = "/api/tea/llm/config"

    @Before
    fun setUp() {
        Backend.start(); Backend.reset()
        RuntimeEnvironment.getApplication().getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", token).commit()
        // hasKey and keyMasked feed the key field's hint, while the field itself stays empty.
        // baseUrl is shown as is and posted back unchanged on save.
        Backend.on("GET", cfg, """{"success":true,"data":{"provider":"qwen","model":"qwen-plus","baseUrl":"https://q.example/v1",
            "hasKey":true,"keyMasked":"sk-****9f"}}""")
        // deepseek has an llm model, qwen has llm and llm-vision plus a video model, and seedance
        // has only video. The tests expect only the first two providers to be listed, with qwen
        // showing qwen-max and qwen-plus but not wanx.
        Backend.on("GET", "/api/providers", """{"providers":[
            {"id":"deepseek","name":"DeepSeek","models":[{"id":"deepseek-chat","capabilities":["llm"]}]},
            {"id":"qwen","name":"通义千问","models":[{"id":"qwen-max","capabilities":["llm"]},{"id":"qwen-plus","capabilities":["llm-vision"]},
              {"id":"wanx","capabilities":["video"]}]},
            {"id":"seedance","name":"火山","models":[{"id":"s1","capabilities":["video"]}]}]}""")
    }

    private fun MLlmActivity.spinner(id: Int) = findViewById<Spinner>(id)
    /**
     * Reads every adapter item as a string, so whole spinner lists can be compared with listOf.
     */
    private fun Spinner.items() = (0 until adapter.count).map { adapter.getItem(it).toString() }
    private fun MLlmActivity.msgText() = findViewById<TextView>(R.id.llmMsg).text.toString()

    /** Starts the page and waits for the config and the catalogue to be shown. */
    private fun start(): MLlmActivity {
        val a = Robolectric.buildActivity(MLlmActivity::class.java).setup().get()
        // In the filtered list [DeepSeek, 通义千问], qwen is at position 1, so a selection of 1 proves
        // the saved provider was restored.
        waitUntil("catalogue") { a.spinner(R.id.llmProvider).selectedItemPosition == 1 && a.spinner(R.id.llmModel).items() == listOf("qwen-max", "qwen-plus") }
        return a
    }

    @Test
    fun configLoadedWithKeyMaskedAndCatalogueListed() {
        val a = start()
        assertEquals("已配置 sk-****9f，留空不修改", a.findViewById<EditText>(R.id.llmKey).hint)
        assertEquals("", a.findViewById<EditText>(R.id.llmKey).text.toString())
        assertEquals("https://q.example/v1", a.findViewById<EditText>(R.id.llmBase).text.toString())
        // only providers with an llm model are listed; the saved provider is selected with its llm models
        assertEquals(listOf("DeepSeek", "通义千问"), a.spinner(R.id.llmProvider).items())
        assertEquals("Bearer $token", Backend.take("GET", cfg)!!.getHeader("Authorization"))
    }

    @Test
    fun saveSendsChoiceAndLocks() {
        Backend.on("POST", cfg, """{"success":true}""")
        val a = start()
        // Index 1 of the model list is qwen-plus, which the body must carry as model.
        a.spinner(R.id.llmModel).setSelection(1)
        // The key has spaces around it, and the body is expected to carry the trimmed "sk-new".
        a.findViewById<EditText>(R.id.llmKey).setText(" sk-new ")
        a.findViewById<Button>(R.id.llmSave).performClick()
        waitUntil("saved") { a.msgText() == "✅ 已保存" }
        val req = Backend.take("POST", cfg)!!
        assertEquals("Bearer $token", req.getHeader("Authorization"))
        val b = JSONObject(req.body.clone().readUtf8())
        assertEquals("qwen", b.getString("provider")); assertEquals("qwen-plus", b.getString("model"))
        assertEquals("https://q.example/v1", b.getString("baseUrl")); assertEquals("sk-new", b.getString("apiKey"))
        // After a successful save the save button is disabled, but the provider spinner stays
        // enabled.
        assertFalse(a.findViewById<Button>(R.id.llmSave).isEnabled)
        assertTrue(a.spinner(R.id.llmProvider).isEnabled)
    }

    @Test
    fun failedSaveShowsErrorAndStaysEditable() {
        // The error text is shown after a "❌ " prefix, and the save button stays enabled so the
        // user can retry.
        Backend.on("POST", cfg, """{"success":false,"error":"Key 无效"}""")
        val a = start()
        a.findViewById<Button>(R.id.llmSave).performClick()
        waitUntil("error") { a.msgText() == "❌ Key 无效" }
        assertTrue(a.findViewById<Button>(R.id.llmSave).isEnabled)
    }

    @Test
    fun connectionTested() {
        Backend.on("POST", "/api/tea/llm/chat", """{"success":true,"data":{"text":"你好，我是通义千问"}}""")
        val a = start()
        a.findViewById<Button>(R.id.llmTest).performClick()
        waitUntil("tested") { a.msgText() == "✅ 连接成功：你好，我是通义千问" }
        assertEquals("Bearer $token", Backend.take("POST", "/api/tea/llm/chat")!!.getHeader("Authorization"))
        // The reply is swapped before the second click, so the same button shows the failure
        // message.
        Backend.on("POST", "/api/tea/llm/chat", """{"success":false,"error":"401 Unauthorized"}""")
        a.findViewById<Button>(R.id.llmTest).performClick()
        waitUntil("failed") { a.msgText() == "❌ 401 Unauthorized" }
    }

    @Test
    fun videoModelSavedAndRestored() {
        Backend.on("POST", cfg, """{"success":true}""")
        val a = start()
        // The video spinners get their adapter separately, so they are awaited before one is used.
        waitUntil("video lists") { a.spinner(R.id.llmVideoProvider).adapter != null }
        a.spinner(R.id.llmVideoModel).setSelection(1)
        a.findViewById<EditText>(R.id.llmVideoKey).setText("vk-5678")
        a.findViewById<Button>(R.id.llmVideoSave).performClick()
        waitUntil("video saved") { a.msgText() == "✅ 视频配置已保存" }
        val b = JSONObject(Backend.take("POST", cfg)!!.body.clone().readUtf8())
        // type "video" marks this save apart from the llm save, which posts to the same endpoint.
        assertEquals("video", b.getString("type")); assertEquals("火山引擎", b.getString("videoProvider"))
        assertEquals("Seedance 2.0 Fast", b.getString("videoModel")); assertEquals("vk-5678", b.getString("videoApiKey"))
        // A second page instance must restore the video key hint from the last four characters of
        // "vk-5678", giving "已配置 5678".
        val again = start()
        waitUntil("restored") { again.findViewById<EditText>(R.id.llmVideoKey).hint == "已配置 5678" }
        // The chosen video model is also kept in the "tea_prefs" preferences.
        assertEquals("Seedance 2.0 Fast", a.getSharedPreferences("tea_prefs", 0).getString("videoModel", null))
    }
}
