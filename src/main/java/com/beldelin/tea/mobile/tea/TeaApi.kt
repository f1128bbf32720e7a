/*
 * Helpers for server access and view building: a dp converter, a token lookup from preferences, a
 * blocking JSON GET, a rounded background and a view lookup by resource name. get calls token on
 * each request, so the Authorization header uses whatever value is stored at that moment.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object TeaApi {
    const val BASE = "https://server.example"

    /**
     * Converts dp to pixels using the display density, truncating the result; for example, 8 dp at
     * density 2.75 gives 22.
     */
    fun dp(c: Context, n: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n.toFloat(), c.resources.displayMetrics).toInt()

    fun token(c: Context): String {
        runCatching {
            // Returns the first stored value longer than 40 characters that starts with eyJ. When
            // several values match, which one wins follows the map's iteration order. If none
            // match or reading fails, the result is empty.
            c.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).all.entries.forEach {
                val v = it.value?.toString() ?: return@forEach
                if (v.length > 40 && v.startsWith("eyJ")) return v
            }
        }
        return ""
    }

    fun get(c: Context, path: String): JSONObject? {
        var conn: HttpURLConnection? = null
        return try {
            // This is a blocking call that returns only after the body is read, an error occurs,
            // or a timeout fires (15 s connect, 30 s read).
            conn = URL("$BASE$path").openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            token(c).let { if (it.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $it") }
            // Statuses of 400 and above read the error body, so a JSON error reply is still
            // returned as an object.
            val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
            val text = BufferedReader(InputStreamReader(stream, "UTF-8")).use { r ->
                val sb = StringBuilder(); var line: String?
                while (r.readLine().also { line = it } != null) sb.append(line)
                sb.toString()
            }
            JSONObject(text)
        } catch (e: Throwable) { null } finally {
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * The color must be a string that Color.parseColor accepts, or it throws. The radius is used
     * as raw pixels, without dp scaling.
     */
    fun bg(color: String, radius: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius.toFloat()
        setColor(Color.parseColor(color))
    }

    /**
     * Resolves a view id by name at run time. It returns null when no such id exists, when the
     * context is not an Activity, or on any other failure.
     */
    fun byName(c: Context, name: String): View? = runCatching {
        val id = c.resources.getIdentifier(name, "id", c.packageName)
        if (id == 0) null else (c as Activity).findViewById<View>(id)
    }.getOrNull()
}
