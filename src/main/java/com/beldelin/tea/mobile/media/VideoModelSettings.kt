/*
 * Adds a small round button to an activity's top-right corner that opens a dialog for reading and
 * saving the provider, model and API key of the language, image and video models kept on a server.
 * attach inserts the button at most once, and a click on it calls showPanel. showPanel builds an
 * empty dialog, and each time it shows, a worker thread fetches the provider options and the
 * current config, refilling the three provider lists held by the object. The UI thread then builds
 * the spinners and key fields, and each provider spinner refills its model spinner through
 * setModels. Save and Clear each send one PUT through req on a new thread and report the result
 * with a toast.
 */
package com.beldelin.tea.mobile.media

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * 视频制作 · 大模型设置：在页面右上角挂一个入口按钮，点开后从服务端读取 / 保存
 * 语言、图片、视频三类大模型的厂商、型号与 API Key。
 */
object VideoModelSettings {

    /**
     * View tag set on the inserted button and looked up on later attach calls, so repeated calls
     * add at most one button.
     */
    private const val TAG = 2131726848

    /**
     * Computed once when the object initializes, and every req call prefixes its path with it.
     */
    private val BASE: String = resolveBase()
    /**
     * Filled by showPanel's worker thread and read by position in the spinner and save handlers,
     * so spinner index i always refers to element i of the matching list.
     */
    internal val langProviders = ArrayList<JSONObject>()
    internal val imageProviders = ArrayList<JSONObject>()
    internal val videoProviders = ArrayList<JSONObject>()

    /**
     * Looks up TeaApi by reflection, first reading a static BASE field and then calling a static
     * getBASE method. An empty or non-string result, or any exception, moves on to the next step,
     * which ends at the built-in default.
     */
    private fun resolveBase(): String {
        try {
            val c = Class.forName("com.beldelin.tea.mobile.tea.TeaApi") // 拿模块内 TeaApi.BASE
            try {
                val f = c.getField("BASE"); f.isAccessible = true
                (f.get(null) as? String)?.takeIf { it.isNotEmpty() }?.let { return it }
            } catch (_: Throwable) {}
            val m = c.getMethod("getBASE").invoke(null) as? String
            if (!m.isNullOrEmpty()) return m
        } catch (_: Throwable) {}
        return "https://service.example"
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating the result; for example, 34
     * at density 2.0 gives 68.
     */
    private fun dp(c: Context, v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), c.resources.displayMetrics).toInt()

    /**
     * Returns the first stored value, in whatever order the preferences map yields, whose string
     * form is longer than 40 characters and starts with eyJ. With no match or on any error it
     * returns an empty string, so requests then carry just "Bearer " as the header.
     */
    private fun token(c: Context): String {
        try {
            val sp = c.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
            for (e in sp.all.entries) {
                val s = e.value?.toString() ?: continue
                if (s.length > 40 && s.startsWith("eyJ")) return s
            }
        } catch (_: Throwable) {}
        return ""
    }

    /**
     * Sends one blocking HTTP request and parses the whole response body as a JSON object, so it
     * must run off the UI thread. Statuses of 400 and above are read from the error stream, so a
     * JSON error body is still returned; a non-JSON body or a network failure throws to the
     * caller.
     */
    private fun req(method: String, path: String, body: JSONObject?, tok: String): JSONObject {
        val c = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 40000
            setRequestProperty("Authorization", "Bearer $tok")
            // Only requests with a body turn on output and declare JSON content, so GET requests
            // send no body.
            if (body != null) { doOutput = true; setRequestProperty("Content-Type", "application/json") }
        }
        try {
            if (body != null) c.outputStream.apply { write(body.toString().toByteArray()); close() }
            val stream = if (c.responseCode >= 400) c.errorStream else c.inputStream
            val r = BufferedReader(InputStreamReader(stream, "UTF-8"))
            val sb = StringBuilder(); var ln: String?
            try { while (true) { ln = r.readLine() ?: break; sb.append(ln) } } finally { r.close() }
            return JSONObject(sb.toString())
        } finally {
            // Runs even when writing, reading or parsing throws.
            c.disconnect()
        }
    }

    /** 在内容区右上角插入设置按钮（幂等，按 tag 去重）。 */
    @JvmStatic
    fun attach(act: Activity?) {
        if (act == null) return
        try {
            // 拿不到 root → 静默跳过
            val host = act.findViewById<ViewGroup>(android.R.id.content) ?: return
            // The first child of the content view is treated as the layout root; if that child is
            // not a ViewGroup, no button is added.
            val rootChild = host.getChildAt(0) as? ViewGroup ?: return
            // Searches the whole content tree, so a button already placed in either parent below
            // is found.
            if (host.findViewWithTag<View?>(TAG) != null) return

            val btn = TextView(act).apply {
                text = "⋮"
                textSize = 22f
                // The unsigned literal converted to Int gives opaque white, which is -1 as a
                // signed value.
                setTextColor(0xFFFFFFFFu.toInt())
                gravity = Gravity.CENTER
                tag = TAG
                // Fills the circle with black at alpha 0x66, about 40% opacity.
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#66000000")) }
            }
            val size = dp(act, 34)
            // The same params are passed to addView below, and TOP|END gravity only takes effect
            // inside a FrameLayout. The code tries the root first, then the root's FrameLayout
            // parent, and finally the content view.
            val lp = FrameLayout.LayoutParams(size, size).apply {
                gravity = Gravity.TOP or Gravity.END
                topMargin = dp(act, 10); rightMargin = dp(act, 10)
            }
            btn.layoutParams = lp
            // Every click opens a new panel with its own fetch.
            btn.setOnClickListener { showPanel(act) }

            // 插进 root；root 不是 FrameLayout 时挂到其 FrameLayout 父容器，否则挂 content
            if (rootChild is FrameLayout) rootChild.addView(btn, lp)
            else (rootChild.parent as? FrameLayout)?.addView(btn, lp) ?: host.addView(btn, lp)
        } catch (_: Throwable) {}
    }

    /**
     * label and head differ only in text size, weight, colour and padding.
     */
    private fun label(ctx: Context, t: String) = TextView(ctx).apply { text = t; textSize = 12f; setTextColor(0xFF546E7A.toInt()); setPadding(0, dp(ctx, 8), 0, dp(ctx, 4)) }
    private fun head(ctx: Context, t: String) = TextView(ctx).apply { text = t; textSize = 13f; setTypeface(null, Typeface.BOLD); setTextColor(0xFF1A2333.toInt()); setPadding(0, dp(ctx, 14), 0, dp(ctx, 2)) }

    /**
     * Uses name and falls back to provider when name is missing, keeping the list's order so that
     * positions line up.
     */
    private fun loadNames(list: ArrayList<JSONObject>): Array<String> {
        val out = ArrayList<String>()
        for (p in list) out.add(p.optString("name", p.optString("provider")))
        return out.toTypedArray()
    }

    /**
     * A null provider or a missing models array gives an empty array, which leaves the model
     * spinner empty.
     */
    private fun modelsOf(p: JSONObject?): Array<String> {
        val arr = p?.optJSONArray("models") ?: return emptyArray()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) out.add(arr.optString(i))
        return out.toTypedArray()
    }

    /**
     * Returns 0 when nothing matches, including an empty saved value, so the first provider is
     * preselected. On an empty list it also returns 0, which later callers handle through
     * getOrNull.
     */
    private fun findIndex(list: ArrayList<JSONObject>, provider: String): Int {
        for (i in list.indices) if (list[i].optString("provider") == provider) return i
        return 0
    }

    /**
     * -1 means no match, and the caller then leaves the adapter's first item selected.
     */
    private fun modelIndex(list: Array<String>, want: String): Int {
        for (i in list.indices) if (list[i] == want) return i
        return -1
    }

    /**
     * Rebuilds the model spinner for the provider at pos, and when restore is set it also selects
     * want. For example, with models [a, b, c] and want b, index 1 is selected; with want z, index
     * 0 stays selected. Exceptions are swallowed.
     */
    internal fun setModels(
        ctx: Context, sp: Spinner, list: ArrayList<JSONObject>, pos: Int, want: String, restore: Boolean
    ) {
        try {
            val c = list.getOrNull(pos)
            val arr = modelsOf(c)
            sp.adapter = ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, arr)
            if (restore) {
                val idx = modelIndex(arr, want)
                if (idx >= 0) sp.setSelection(idx)
            }
        } catch (_: Throwable) {}
    }

    /**
     * The password variation masks the typed key.
     */
    private fun edit(ctx: Context, hint: String) = EditText(ctx).apply {
        this.hint = hint; textSize = 13f; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
    private fun spinner(ctx: Context, items: Array<String>): Spinner {
        val sp = Spinner(ctx)
        sp.adapter = ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_dropdown_item, items)
        return sp
    }

    /** 面板：后台拉 options + 当前 config → 动态 Dialog。任何环节失败都安全回落。 */
    @JvmStatic
    fun showPanel(act: Activity?) {
        if (act == null) return
        val ctx = act
        // Read once per panel, and the load, save and clear requests all reuse it.
        val tok = token(ctx)

        val scroll = ScrollView(ctx)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 8))
        }
        scroll.addView(root)

        // The buttons get null listeners here; real ones are attached through getButton after
        // loading, so a failed save or clear leaves the dialog open.
        val dialog = AlertDialog.Builder(ctx).setTitle("视频制作 · 大模型设置")
            .setView(scroll).setPositiveButton("保存", null)
            .setNegativeButton("取消", null).setNeutralButton("清除 Key", null).create()

        // Runs each time the dialog is shown, and the network work goes to a new thread.
        dialog.setOnShowListener {
            Thread {
                // Fallbacks used when a fetch fails: empty name arrays, an empty config and loaded
                // set to false.
                var lns: Array<String> = emptyArray(); var ins: Array<String> = emptyArray(); var vns: Array<String> = emptyArray(); var cur = JSONObject(); var loaded = false
                try {
                    val opt = req("GET", "/api/user/video-model-options", null, tok).optJSONObject("data") ?: JSONObject()
                    langProviders.clear(); imageProviders.clear(); videoProviders.clear()
                    opt.optJSONArray("lang")?.let { for (i in 0 until it.length()) langProviders.add(it.getJSONObject(i)) }
                    opt.optJSONArray("image")?.let { for (i in 0 until it.length()) imageProviders.add(it.getJSONObject(i)) }
                    opt.optJSONArray("video")?.let { for (i in 0 until it.length()) videoProviders.add(it.getJSONObject(i)) }
                    lns = loadNames(langProviders); ins = loadNames(imageProviders); vns = loadNames(videoProviders)
                    // Fetched only after the options succeed; if this call throws, the lists stay
                    // filled but loaded stays false.
                    cur = req("GET", "/api/user/video-model-config", null, tok).optJSONObject("data") ?: JSONObject()
                    loaded = true
                } catch (_: Throwable) {}
                // Views are created here rather than earlier because their contents depend on the
                // fetch results.
                act.runOnUiThread {
                    val sp1 = spinner(ctx, lns); val sp2 = Spinner(ctx); val ke1 = edit(ctx, "语言大模型 API Key")
                    val sp3 = spinner(ctx, ins); val sp4 = Spinner(ctx); val ke2 = edit(ctx, "图片大模型 API Key")
                    val sp5 = spinner(ctx, vns); val sp6 = Spinner(ctx); val ke3 = edit(ctx, "视频大模型 API Key")

                    val cLang = cur.optString("langProvider"); val iLang = findIndex(langProviders, cLang)
                    val cImg = cur.optString("imageProvider"); val iImg = findIndex(imageProviders, cImg)
                    val cVid = cur.optString("videoProvider"); val iVid = findIndex(videoProviders, cVid)
                    val mL = cur.optString("langModel"); val mI = cur.optString("imageModel"); val mV = cur.optString("videoModel")

                    // setSelection is skipped when the spinner has no items.
                    if (lns.isNotEmpty()) sp1.setSelection(iLang)
                    setModels(ctx, sp2, langProviders, iLang, mL, true)
                    if (ins.isNotEmpty()) sp3.setSelection(iImg)
                    setModels(ctx, sp4, imageProviders, iImg, mI, true)
                    if (vns.isNotEmpty()) sp5.setSelection(iVid)
                    setModels(ctx, sp6, videoProviders, iVid, mV, true)

                    // When a key exists, the hint shows the server's masked value and the field
                    // itself stays empty.
                    if (cur.optBoolean("hasLangKey")) ke1.hint = "已配置：" + cur.optString("langKeyMask") + "（留空不改）"
                    if (cur.optBoolean("hasImageKey")) ke2.hint = "已配置：" + cur.optString("imageKeyMask") + "（留空不改）"
                    if (cur.optBoolean("hasVideoKey")) ke3.hint = "已配置：" + cur.optString("videoKeyMask") + "（留空不改）"

                    sp1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        // The saved model is restored only when the saved provider is selected
                        // again; any other provider starts at its first model.
                        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) { setModels(ctx, sp2, langProviders, pos, mL, pos == iLang) }
                        override fun onNothingSelected(p: AdapterView<*>?) {}
                    }
                    sp3.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) { setModels(ctx, sp4, imageProviders, pos, mI, pos == iImg) }
                        override fun onNothingSelected(p: AdapterView<*>?) {}
                    }
                    sp5.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) { setModels(ctx, sp6, videoProviders, pos, mV, pos == iVid) }
                        override fun onNothingSelected(p: AdapterView<*>?) {}
                    }

                    // Views are added only now, so the dialog stays empty while loading.
                    root.addView(head(ctx, "① 语言大模型（脚本 / 文案 / 分镜）"))
                    root.addView(label(ctx, "厂商")); root.addView(sp1); root.addView(label(ctx, "型号")); root.addView(sp2); root.addView(label(ctx, "API Key")); root.addView(ke1)
                    root.addView(head(ctx, "② 图片大模型（分镜生图）"))
                    root.addView(label(ctx, "厂商")); root.addView(sp3); root.addView(label(ctx, "型号")); root.addView(sp4); root.addView(label(ctx, "API Key")); root.addView(ke2)
                    root.addView(head(ctx, "③ 视频大模型（出片）"))
                    root.addView(label(ctx, "厂商")); root.addView(sp5); root.addView(label(ctx, "型号")); root.addView(sp6); root.addView(label(ctx, "API Key")); root.addView(ke3)

                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        // If the load did not finish, the lists may not match what the spinners
                        // show, so Save only shows the failure toast.
                        if (!loaded) { Toast.makeText(ctx, "保存失败", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                        val body = JSONObject()
                        // getOrNull turns an empty or unselected spinner (position -1) into null,
                        // which sends empty strings.
                        val lp = langProviders.getOrNull(sp1.selectedItemPosition)
                        body.put("langProvider", lp?.optString("provider") ?: "")
                        body.put("langBaseUrl", lp?.optString("baseUrl") ?: "")
                        body.put("langModel", sp2.selectedItem?.toString() ?: "")
                        // Key text is sent exactly as typed, including an empty string.
                        body.put("langKey", ke1.text?.toString() ?: "")
                        val ip = imageProviders.getOrNull(sp3.selectedItemPosition)
                        body.put("imageProvider", ip?.optString("provider") ?: "")
                        body.put("imageBaseUrl", ip?.optString("baseUrl") ?: "")
                        body.put("imageModel", sp4.selectedItem?.toString() ?: "")
                        body.put("imageKey", ke2.text?.toString() ?: "")
                        val vp = videoProviders.getOrNull(sp5.selectedItemPosition)
                        body.put("videoProvider", vp?.optString("provider") ?: "")
                        body.put("videoBaseUrl", vp?.optString("baseUrl") ?: "")
                        body.put("videoModel", sp6.selectedItem?.toString() ?: "")
                        body.put("videoKey", ke3.text?.toString() ?: "")
                        // Success is read from the response's success field, and any exception
                        // counts as a failure; the dialog is dismissed only on success.
                        Thread { val ok = try { req("PUT", "/api/user/video-model-config", body, tok).optBoolean("success") } catch (_: Throwable) { false }
                            act.runOnUiThread { Toast.makeText(ctx, if (ok) "已保存" else "保存失败", Toast.LENGTH_SHORT).show(); if (ok) dialog.dismiss() } }.start()
                    }
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                        // Sends only the three key fields, each set to the __CLEAR__ marker, with
                        // no provider or model fields.
                        val body = JSONObject().put("langKey", "__CLEAR__").put("imageKey", "__CLEAR__").put("videoKey", "__CLEAR__")
                        Thread { val ok = try { req("PUT", "/api/user/video-model-config", body, tok).optBoolean("success") } catch (_: Throwable) { false }
                            act.runOnUiThread { Toast.makeText(ctx, if (ok) "已清除 Key" else "清除失败", Toast.LENGTH_SHORT).show(); if (ok) dialog.dismiss() } }.start()
                    }
                }
            }.start()
        }
        // Shows the dialog straight away, and its show listener then starts the loading.
        dialog.show()
    }
}
