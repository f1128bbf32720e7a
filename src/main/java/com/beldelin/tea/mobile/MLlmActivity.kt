/*
 * Configures the language-model and video-generation providers for the account. onCreate wires the
 * buttons, runs load() on a main-thread coroutine scope and starts background threads. One thread
 * fetches the provider catalogue and hands it to LlmProvidersUiRunnable on the UI thread; another
 * fills the video spinners from fixed lists and restores them from the "tea_prefs" preferences.
 * The provider spinner selection is restored through two shared fields: load() records the saved
 * provider and model in savedProvider and currentModel, and the catalogue UI step reads them. A
 * successful model save sets isLocked and disables the inputs, and a long press on the provider
 * spinner offers to unlock them. A companion path, loadProvidersFromApi with
 * ApplyProvidersRunnable, fills the per-kind provider lists and model maps keyed by provider id.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class MLlmActivity : AppCompatActivity() {
    /**
     * Uses the Main dispatcher, so code after each suspend call resumes on the UI thread;
     * onDestroy cancels it so pending load, save or test work stops with the activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var hasKey = false
    private var keyMasked = ""
    /**
     * Model name from the server config; LlmProvidersUiRunnable looks it up in the saved
     * provider's model list and selects it if found.
     */
    private var currentModel = ""
    /**
     * Provider ids in the same order as the provider spinner's display names, so save() can turn a
     * spinner position into an id.
     */
    private val providers = mutableListOf<String>()
    /**
     * A provider id, not a display name; it is matched against providers.
     */
    private var savedProvider = ""
    private var savedVideoProvider = ""
    private var savedVideoModel = ""
    private var savedVideoKeyMasked = ""
    private var savedVideoHasKey = false

    /**
     * Set only after a successful save; the long-press unlock dialog appears only while this is
     * true.
     */
    private var isLocked = false
    // The catalogue's providers by kind, and each provider's models (loadProvidersFromApi).
    internal val llmProviders = mutableListOf<String>()
    internal val videoProviders = mutableListOf<String>()
    internal val llmModels = mutableMapOf<String, List<String>>()
    internal val videoModels = mutableMapOf<String, List<String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_llm)
        findViewById<View>(R.id.llmBack).setOnClickListener { finish() }

        findViewById<Button>(R.id.llmSave).setOnClickListener { save() }
        findViewById<Button>(R.id.llmTest).setOnClickListener { test() }
        // Any failure inside load() is swallowed, leaving the fields empty.
        scope.launch { runCatching { load() } }
        // This fetch is not ordered against load(), so its UI step may run before savedProvider is
        // known and then restores no selection.
        Thread(LoadLlmProvidersRunnable(this)).start()

        // 视频生成配置保存
        findViewById<Button>(R.id.llmVideoSave)?.setOnClickListener {
            val vp = findViewById<Spinner>(R.id.llmVideoProvider)
            val vm = findViewById<Spinner>(R.id.llmVideoModel)
            val vk = findViewById<EditText>(R.id.llmVideoKey)
            val pv = vp?.selectedItem?.toString() ?: ""
            val mv = vm?.selectedItem?.toString() ?: ""
            val kv = vk?.text?.toString() ?: ""
            if (mv.isEmpty()) { Toast.makeText(this, "请输入视频模型名", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            // 本地保存
            val p = getSharedPreferences("tea_prefs", 0).edit()
            p.putString("videoProvider", pv); p.putString("videoModel", mv); p.putString("videoApiKey", kv)
            p.commit()
            msg("✅ 已保存")
            // 上传到后端（异步）
            val json = JSONObject(); json.put("videoProvider", pv); json.put("videoModel", mv); json.put("videoApiKey", kv); json.put("type", "video")
            // The token is read here on the UI thread, before the request is built and handed to
            // the worker thread.
            val tok = token()
            val req = okhttp3.Request.Builder().url("https://api.backend.example/api/tea/llm/config").header("Authorization", "Bearer $tok").post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())).build()
            // A missing body is parsed as an empty object, so it counts as failure; msg posts to
            // the UI thread itself, so both branches can call it from this worker thread.
            Thread { try { okhttp3.OkHttpClient().newCall(req).execute().use { resp -> val j = JSONObject(resp.body?.string() ?: "{}"); if (j.optBoolean("success")) runOnUiThread { msg("✅ 视频配置已保存") } else msg("❌ 保存失败") } } catch (e: Exception) { msg("❌ ${e.message}") } }.start()
        }

        // 长按解锁大模型
        val providerSpinner = findViewById<Spinner>(R.id.llmProvider)
        if (providerSpinner != null) {
            providerSpinner.setOnLongClickListener {
                // Returning false leaves the long press unconsumed while the settings are
                // unlocked.
                if (!isLocked) return@setOnLongClickListener false
                AlertDialog.Builder(this).setTitle("解锁大模型设置")
                    .setMessage("确定解锁大模型设置？解锁后可修改服务商、模型和 API Key。")
                    .setPositiveButton("✅ 解锁", UnlockClickListener(this))
                    .setNegativeButton("取消", null).show()
                true
            }
        }

        // 异步加载视频服务商
        Thread {
            // Parallel lists: vm[i] holds the models offered for vp[i].
            val vp = mutableListOf("火山引擎", "阿里百炼")
            val vm = mutableListOf(
                mutableListOf("Seedance 2.0 Pro", "Seedance 2.0 Fast", "Seedance 1.5 Pro", "Seedance 1.0 Pro Fast"),
                mutableListOf("通义万相2.7 文生视频", "通义万相2.7 图生视频", "通义万相2.7 参考图生视频", "通义万相2.6 文生视频", "通义万相2.5 文生视频", "通义万相2.1 文生视频", "通义万相2.1 图生视频")
            )
            runOnUiThread {
                val vPSpn = findViewById<Spinner>(R.id.llmVideoProvider); val vMSpn = findViewById<Spinner>(R.id.llmVideoModel); val vKeyEt = findViewById<EditText>(R.id.llmVideoKey)
                // Without the video spinners in the layout, nothing is applied.
                if (vPSpn == null || vMSpn == null) return@runOnUiThread
                // Fallback entries used only when the provider list is empty.
                if (vp.isEmpty()) { vp.addAll(listOf("火山引擎 Seedance", "阿里百炼 Wan万相")); vm.add(mutableListOf("火山视频生成")); vm.add(mutableListOf("阿里视频生成")) }
                vPSpn.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, vp)
                vMSpn.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, vm[0])
                // When the user picks a provider, this listener swaps in that provider's models.
                vPSpn.onItemSelectedListener = VideoProviderListener(vMSpn, vm)
                val prefs = getSharedPreferences("tea_prefs", 0)
                val sp = prefs.getString("videoProvider", "")
                val sm = prefs.getString("videoModel", "")
                val sk = prefs.getString("videoApiKey", null)
                if (!sp.isNullOrEmpty()) {
                    // Example: a stored provider at index 1 selects it, shows vm[1] and selects
                    // the stored model if getPosition finds it (-1 means no match). If the
                    // listener later reports index 1, showsModels sees vm[1] already shown and
                    // leaves the restored model selection alone.
                    val idx = vp.indexOf(sp); if (idx >= 0) { vPSpn.setSelection(idx); val modelsList = vm[idx]; val mAd = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, modelsList); val mIdx = if (sm != null && sm.isNotEmpty()) mAd.getPosition(sm) else -1; vMSpn.adapter = mAd; if (mIdx >= 0) vMSpn.setSelection(mIdx) }
                    // Only the last four characters are shown as a hint, and the whole key if it
                    // is shorter (a 3-character key gives index 0). The key field itself stays
                    // empty.
                    if (vKeyEt != null && sk != null && sk.isNotEmpty()) vKeyEt.hint = "已配置 ${sk.substring(Math.max(sk.length-4,0))}"
                }
            }
        }.start()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * 从 SharedPreferences 读取 beldelin_tea_pref 中的 token
     */
    private fun token(): String {
        return getSharedPreferences("beldelin_tea_pref", 0).getString("***", "") ?: ""
    }

    /**
     * When the config request fails or has no data object, it still starts the catalogue fetch and
     * then returns, leaving the saved provider and model unset.
     */
    private suspend fun load() {
        val cfg = runCatching { ImApi.llmConfig(token()) }.getOrNull()
        val data = cfg?.optJSONObject("data")

        // 加载 LLM 供应商列表
        Thread(LoadLlmProvidersRunnable(this)).start()
        if (data == null) return

        runOnUiThread {
            // Missing fields fall back to a fixed default provider id, an empty model and an empty
            // base URL.
            val provName = data.optString("provider", "deepseek")
            val model = data.optString("model", "")
            val baseUrl = data.optString("baseUrl", "")
            hasKey = data.optBoolean("hasKey", false)
            keyMasked = data.optString("keyMasked", "")

            val provSpinner = findViewById<Spinner>(R.id.llmProvider)
            // 存下来，等供应商列表加载好后再设
            savedProvider = provName
            currentModel = model

            findViewById<EditText>(R.id.llmBase).setText(baseUrl)
            findViewById<EditText>(R.id.llmKey).hint =
                if (hasKey) "已配置 $keyMasked，留空不修改" else "API Key（sk-...）"

            findViewById<TextView>(R.id.llmTip).setText(
                "平台不提供大模型 API，请配置你自己的 API Key —— 驱动 智能管家 / AI秘书 / 好汉热点采集 / 社区AI编写"
            )
        }
    }

    private fun save() {
        // selectedItemPosition is -1 when nothing is selected; getOrNull then gives null and the
        // fixed default id is sent.
        val provIdx = findViewById<Spinner>(R.id.llmProvider).selectedItemPosition
        val prov = providers.getOrNull(provIdx) ?: "deepseek"
        val model = findViewById<Spinner>(R.id.llmModel).selectedItem?.toString() ?: ""
        val base = findViewById<EditText>(R.id.llmBase).text.toString().trim()
        val key = findViewById<EditText>(R.id.llmKey).text.toString().trim()
        // Launched on the activity scope, so the save is abandoned if the screen is destroyed.
        scope.launch { saveLlmConfig(this@MLlmActivity, prov, model, base, key) }
    }

    private fun test() {
        scope.launch {
            msg("🧪 测试中…")
            // Only the token is passed, so unsaved field contents are not part of this request;
            // any exception becomes null and shows the failure text.
            val r = runCatching { ImApi.llmChat(token()) }.getOrNull()
            val ok = r?.optBoolean("success", false) == true
            val txt = r?.optJSONObject("data")?.optString("text", "") ?: ""
            // The reply text is cut to 60 characters; an empty or missing error falls back to the
            // fixed failure message.
            msg(if (ok) "✅ 连接成功：${txt.take(60)}" else "❌ ${r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "连接失败"}")
        }
    }

    /**
     * Callable from any thread, because it posts the text update to the UI thread.
     */
    internal fun msg(text: String) { runOnUiThread { findViewById<TextView>(R.id.llmMsg).text = text } }

    private fun lockUI() {
        // The provider spinner stays enabled because a disabled view would not receive the long
        // press that opens the unlock dialog.
        findViewById<Spinner>(R.id.llmProvider)?.isEnabled = true
        findViewById<Spinner>(R.id.llmModel)?.isEnabled = false
        findViewById<EditText>(R.id.llmBase)?.isEnabled = false
        findViewById<EditText>(R.id.llmKey)?.isEnabled = false
        findViewById<Button>(R.id.llmSave)?.let { it.text = "✅ 已锁定"; it.isEnabled = false }
    }

    private fun unlockUI() {
        findViewById<Spinner>(R.id.llmProvider)?.isEnabled = true
        findViewById<Spinner>(R.id.llmModel)?.isEnabled = true
        findViewById<EditText>(R.id.llmBase)?.isEnabled = true
        findViewById<EditText>(R.id.llmKey)?.isEnabled = true
        findViewById<Button>(R.id.llmSave)?.let { it.text = "💾 保存设置"; it.isEnabled = true }
        // Clearing the flag makes later long presses fall through until the next successful save
        // locks again.
        isLocked = false
    }

    internal class UnlockClickListener(private val activity: MLlmActivity) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) { activity.unlockUI() }
    }
    internal class LlmProviderListener(private val modelSpinner: Spinner?, private val providerModels: List<List<String>>) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
            // Positions beyond the list are ignored and an empty model list clears the adapter. An
            // adapter that already shows the same list is kept, which preserves a selection set
            // just before.
            if (pos < providerModels.size) { val models = providerModels[pos]; if (modelSpinner != null) if (models.isNotEmpty()) { if (!showsModels(modelSpinner, models)) modelSpinner.adapter = ArrayAdapter(modelSpinner.context, android.R.layout.simple_spinner_dropdown_item, models) } else modelSpinner.adapter = null }
        }
        override fun onNothingSelected(p: AdapterView<*>?) {}
    }

    // 从后端 /api/providers 加载，过滤支持 llm 的提供商，动态填充供应商下拉框
    internal class LoadLlmProvidersRunnable(private val activity: MLlmActivity) : Runnable {
        /**
         * Blocks on the network, so it must run off the UI thread; every caller starts it on a new
         * Thread.
         */
        override fun run() {
            val pn = mutableListOf<String>()
            val pm = mutableListOf<List<String>>()
            val ids = mutableListOf<String>()
            try {
                val req = Request.Builder().url("https://api.backend.example/api/providers").build()
                OkHttpClient().newCall(req).execute().use { resp ->
                    val body = resp.body?.string() ?: "{}"
                    // Without a providers array nothing is posted and the spinner keeps whatever
                    // it had.
                    val arr = JSONObject(body).optJSONArray("providers") ?: return@use
                    for (i in 0 until arr.length()) {
                        val p = arr.optJSONObject(i) ?: continue
                        val models = p.optJSONArray("models") ?: continue
                        val llm = mutableListOf<String>()
                        fun collectLlmModels(m: JSONArray) {
                            for (j in 0 until m.length()) {
                                val mi = m.optJSONObject(j) ?: continue
                                // Substring test on the array's JSON text: ["llm","vision"]
                                // serialises to text containing "llm", so that model is collected.
                                if (mi.optJSONArray("capabilities")?.toString()?.contains("llm") == true) {
                                    llm.add(mi.optString("id"))
                                }
                            }
                        }
                        collectLlmModels(models)
                        // Providers without any llm model are skipped. Name, id and model list are
                        // appended together, so position i in pn, ids and pm refers to the
                        // same provider.
                        if (llm.isNotEmpty()) { pn.add(p.optString("name")); ids.add(p.optString("id")); pm.add(llm) }
                    }
                    // providers is replaced only when the fetch found at least one provider, so an
                    // empty result keeps the previous ids.
                    activity.runOnUiThread { if (ids.isNotEmpty()) { activity.providers.clear(); activity.providers.addAll(ids) }; LlmProvidersUiRunnable(activity, pn, pm).run() }
                }
            } catch (_: Exception) {}
        }
    }

    internal class LlmProvidersUiRunnable(private val activity: MLlmActivity, private val pn: List<String>, private val pm: List<List<String>>) : Runnable {
        override fun run() {
            // The UI step reads savedProvider and currentModel at the moment it runs, not when the
            // fetch started.
            val provSpinner = activity.findViewById<Spinner>(R.id.llmProvider) ?: return
            val modelSpinner = activity.findViewById<Spinner>(R.id.llmModel)
            // An empty result leaves the spinner and its listener unchanged.
            if (pn.isEmpty()) return
            provSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, pn)
            provSpinner.onItemSelectedListener = LlmProviderListener(modelSpinner, pm)
            // 恢复已保存的服务商和模型
            val idx = activity.providers.indexOf(activity.savedProvider)
            // The check is against pm, the model lists shown by this run.
            if (idx in pm.indices) {
                // Example: a saved provider at index 1 selects it, installs pm[1] and selects
                // currentModel if present. When the listener then reports index 1, showsModels
                // finds pm[1] already shown and keeps the model selection.
                provSpinner.setSelection(idx)
                val modelAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, pm[idx])
                modelSpinner?.adapter = modelAdapter
                val modelIdx = modelAdapter.getPosition(activity.currentModel)
                if (modelIdx >= 0) modelSpinner?.setSelection(modelIdx)
            }
        }
    }

    internal class VideoProviderListener(private val modelSpinner: Spinner?, private val providerModels: List<List<String>>) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
            // Same rules as LlmProviderListener, applied to the video model spinner.
            if (pos < providerModels.size) { val models = providerModels[pos]; if (modelSpinner != null) if (models.isNotEmpty()) { if (!showsModels(modelSpinner, models)) modelSpinner.adapter = ArrayAdapter(modelSpinner.context, android.R.layout.simple_spinner_dropdown_item, models) } else modelSpinner.adapter = null }
        }
        override fun onNothingSelected(p: AdapterView<*>?) {}
    }

    private class LoadProviderAdder(private val activity: MLlmActivity) : Function1<String, Unit> {
        override fun invoke(p1: String) { activity.providers.add(p1) }
    }

    private class ApplyProvidersRunnable(val activity: MLlmActivity, val sp: String?, val sm: String?) : Runnable {
        /**
         * Both provider spinners list ids, not display names, and their models come from the
         * id-keyed maps.
         */
        override fun run() {
            val spinner = activity.findViewById<Spinner>(R.id.llmProvider)
            spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, activity.llmProviders)
            if (sp != null) { val idx = activity.llmProviders.indexOf(sp); if (idx >= 0) spinner.setSelection(idx) }
            activity.findViewById<Spinner>(R.id.llmVideoProvider).adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, activity.videoProviders)
            activity.findViewById<Spinner>(R.id.llmProvider).onItemSelectedListener = ProviderSelectedListener(activity, 0)
            activity.findViewById<Spinner>(R.id.llmVideoProvider).onItemSelectedListener = ProviderSelectedListener(activity, 1)
            // The LLM model spinner shows sp's models when sp is a known id, otherwise the first
            // provider's. For ids [a, b] with sp = "b", it shows llmModels["b"].
            if (activity.llmProviders.isNotEmpty()) { val defaultProv = activity.llmProviders[0]; updateModelSpinner(activity, if (sp != null && activity.llmProviders.contains(sp)) sp else defaultProv, activity.llmModels) }
            // The video model spinner always starts with the first video provider's models.
            if (activity.videoProviders.isNotEmpty()) { updateModelSpinner(activity, activity.videoProviders[0], activity.videoModels) }
        }
    }

    private class ProvidersFromApiRunnable(val activity: MLlmActivity, val sp: String?, val sm: String?) : Runnable {
        override fun run() { loadProvidersFromApi(activity, sp, sm) }
    }

    internal class ProviderSelectedListener(private val activity: MLlmActivity, private val type: Int) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
            when (type) {
                // Type 0 selects the language-model maps and any other value the video ones. An
                // out-of-range position becomes "", whose lookup yields an empty model list.
                0 -> { val prov = activity.llmProviders.getOrNull(pos); updateModelSpinner(activity, prov ?: "", activity.llmModels) }
                else -> { val prov = activity.videoProviders.getOrNull(pos); updateModelSpinner(activity, prov ?: "", activity.videoModels) }
            }
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    companion object {
        /** Saves the language-model config; on success the settings lock (long-press unlocks). */
        internal suspend fun saveLlmConfig(activity: MLlmActivity, prov: String, model: String, base: String, key: String) {
            val r = runCatching { ImApi.llmSave(activity.token(), prov, model, base, key) }.getOrNull()
            // A thrown call gives null here, so it falls to the error branch with the fixed
            // failure text.
            if (r?.optBoolean("success", false) == true) {
                activity.msg("✅ 已保存"); activity.isLocked = true; activity.lockUI()
            } else activity.msg("❌ ${r?.optString("error")?.takeIf { it.isNotEmpty() } ?: "保存失败"}")
        }

        /** True when [spinner] already lists exactly [models], in order. */
        private fun showsModels(spinner: Spinner, models: List<String>): Boolean {
            // With no adapter it reports false, so the caller installs one; items are compared
            // with equals, position by position.
            val a = spinner.adapter ?: return false
            return a.count == models.size && models.indices.all { a.getItem(it) == models[it] }
        }

        /** Shows [provider]'s models in the model spinner of the list [models] belongs to. */
        internal fun updateModelSpinner(activity: MLlmActivity, provider: String, models: Map<String, List<String>>) {
            // The map is compared by identity: only the videoModels instance itself targets the
            // video spinner, and any other map, even an equal copy, targets the language-model
            // spinner.
            val id = if (models === activity.videoModels) R.id.llmVideoModel else R.id.llmModel
            activity.findViewById<Spinner>(id)?.adapter =
                ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, models[provider].orEmpty())
        }

        /** Blocking: fills the llm and video provider lists from the catalogue, then shows them. */
        internal fun loadProvidersFromApi(activity: MLlmActivity, sp: String?, sm: String?) {
            // Any network or parse failure is swallowed, and nothing is posted to the UI.
            runCatching {
                val req = Request.Builder().url("https://api.backend.example/api/providers").build()
                val arr = OkHttpClient().newCall(req).execute().use { JSONObject(it.body?.string() ?: "{}") }
                    .optJSONArray("providers") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val p = arr.optJSONObject(i) ?: continue
                    val models = p.optJSONArray("models") ?: continue
                    // Each provider is checked once per kind, so a provider with both language and
                    // video models is added to both lists.
                    for ((kind, list, map) in listOf(Triple("llm", activity.llmProviders, activity.llmModels),
                            Triple("video", activity.videoProviders, activity.videoModels))) {
                        // The same substring test as above applies, with the kind name as the
                        // search text.
                        val ids = (0 until models.length()).mapNotNull { models.optJSONObject(it) }
                            .filter { it.optJSONArray("capabilities")?.toString()?.contains(kind) == true }
                            .map { it.optString("id") }
                        // The provider id is both the list entry and the map key, which is what
                        // ApplyProvidersRunnable and updateModelSpinner look up.
                        if (ids.isNotEmpty()) { list.add(p.optString("id")); map[p.optString("id")] = ids }
                    }
                }
                // Posted only after the whole catalogue has been read, so the spinners are built
                // from complete lists.
                activity.runOnUiThread(ApplyProvidersRunnable(activity, sp, sm))
            }
        }
    }
}
