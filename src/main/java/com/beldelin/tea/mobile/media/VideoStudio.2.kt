package com.beldelin.tea.mobile.media

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// 视频制片工坊的公共常量与工具
internal val VS_STYLE_IDS = arrayOf("science","ecommerce","story","talking","beldelin","guofeng","fresh","tech")
/**
 * These arrays run parallel to VS_STYLE_IDS by index and must keep the same length of 8.
 */
internal val VS_STYLE_NAMES = arrayOf("科普","带货","故事","口播","茶坊风","国风","清新","科技")
internal val VS_STYLE_DESCS = arrayOf("知识讲解 · 严谨清晰","产品种草 · 强转化","剧情叙事 · 有温度","真人出镜 · 讲干货","云岭茶坊 · 品牌调性","水墨 · 东方美学","自然 · 治愈系","未来感 · 数码")
internal val VS_STYLE_GRAD = arrayOf(
    arrayOf("#2563EB","#60A5FA"), arrayOf("#DB2777","#F472B6"), arrayOf("#7C3AED","#A78BFA"),
    arrayOf("#EA580C","#FDBA74"), arrayOf("#B3261E","#E57373"), arrayOf("#047857","#6EE7B7"),
    arrayOf("#0891B2","#67E8F9"), arrayOf("#1E293B","#64748B"))
/**
 * Equal to ViewGroup.LayoutParams MATCH_PARENT and WRAP_CONTENT.
 */
internal const val VS_MATCH = -1
internal const val VS_WRAP = -2
private const val VS_TAG = 2131727104
private const val VS_OVTAG = 2131727105
private const val VS_BG = "#F4F6FA"
private const val VS_CARD = "#FFFFFF"
private const val VS_TEXT = "#1A2333"
private const val VS_SUB = "#6B7280"
private const val VS_LINE = "#E5E7EB"
private const val VS_BRAND = "#B3261E"
private const val VS_BRAND_SOFT = "#FDE8E6"
private const val VS_OK = "#059669"
/**
 * Resolved once when this file's statics load, so a base changed on TeaApi later is never picked
 * up.
 */
private val VS_BASE: String = vsResolveBase()

private fun vsResolveBase(): String {
    // base URL 通过反射从 TeaApi 获取，取不到时用默认地址
    try {
        val c = Class.forName("com.beldelin.tea.mobile.tea.TeaApi")
        // The BASE field is tried first. If it is missing, throws or is empty, the getBASE getter
        // is tried. Any failure there falls back to the default below.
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
 * toInt truncates, e.g. 3dp at density 1.5 is 4.5, which becomes 4px.
 */
internal fun vsDp(c: Context, n: Int): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), c.resources.displayMetrics).toInt()

internal fun vsToken(c: Context): String {
    // 复用 App 已有的登录 token：遍历存储迭代值，取 JWT（不依赖键名）
    try {
        for ((_, v) in c.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).all) {
            val s = v?.toString() ?: continue
            // Returns the first stored value longer than 40 chars that starts with "eyJ". The
            // map's iteration order is unspecified, so if several values match, any one may win.
            // An empty result still sends a bare "Bearer " header.
            if (s.length > 40 && s.startsWith("eyJ")) return s
        }
    } catch (e: Throwable) {}
    return ""
}

@Throws(IOException::class)
internal fun vsReq(method: String, path: String, body: JSONObject?, tok: String, readTimeout: Int): JSONObject {
    val conn = (URL(VS_BASE + path).openConnection() as HttpURLConnection)
    conn.requestMethod = method
    conn.connectTimeout = 15000
    conn.readTimeout = readTimeout
    conn.setRequestProperty("Authorization", "Bearer $tok")
    conn.setRequestProperty("Accept", "application/json")
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        val os = conn.outputStream
        os.write(body.toString().toByteArray(Charsets.UTF_8)); os.flush(); os.close()
    }
    val code = conn.responseCode
    // Status 400 and above is read from errorStream, so error bodies come back as JSON instead of
    // throwing. A null stream or an unparseable body yields an empty JSONObject.
    val stream = if (code >= 400) conn.errorStream else conn.inputStream
    if (stream == null) return JSONObject()
    val br = BufferedReader(InputStreamReader(stream, "UTF-8"))
    val sb = StringBuilder()
    var line = br.readLine()
    // readLine drops line breaks, which is harmless for JSON.
    while (line != null) { sb.append(line); line = br.readLine() }
    br.close()
    return try { JSONObject(sb.toString()) } catch (e: Throwable) { JSONObject() }
}

internal fun vsRound(color: Int, radius: Int, strokeW: Int, strokeColor: Int): GradientDrawable {
    val d = GradientDrawable(); d.shape = GradientDrawable.RECTANGLE
    d.setColor(color); d.cornerRadius = radius.toFloat()
    if (strokeW > 0) d.setStroke(strokeW, strokeColor)
    return d
}

internal fun vsGrad(a: String, b: String, radius: Int): GradientDrawable {
    val d = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(Color.parseColor(a), Color.parseColor(b)))
    d.cornerRadius = radius.toFloat()
    return d
}

// 取得 Activity 的内容容器（找不到时退回 decorView），不碰子节点
internal fun vsFindContent(act: Activity): ViewGroup? {
    try {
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
            // Views tagged with either tag are the studio layer and stay visible. Others only
            // become GONE, so resetting their visibility restores them.
            if (ch.tag == VS_OVTAG || ch.tag == VS_TAG) continue
            try { ch.visibility = View.GONE } catch (e: Throwable) {}
        }
    } catch (e: Throwable) {}
}
