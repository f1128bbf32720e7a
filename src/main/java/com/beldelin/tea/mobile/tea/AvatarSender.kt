package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.beldelin.tea.mobile.MessageActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * AvatarSender — polls the cloud avatar outbox every 30s (first tick after 8s) and sends
 * each queued reply via the /api/im/messages/send REST path, then acks the outbox row.
 *
 * Every poll tick is wrapped in Throwable so this never affects the rest of the app.
 */
object AvatarSender {
  private const val INTERVAL_MS = 30000L
  private const val FIRST_DELAY_MS = 8000L
  private val ui = Handler(Looper.getMainLooper())
  /**
   * Only the first start call schedules the loop; later calls return at once.
   */
  private var started = false
  private var busy = false

  @JvmStatic
  fun start(act: Activity?) {
    if (act == null || started) return
    started = true
    val app: Context = act.applicationContext
    // Each run re-posts itself on the main looper, so the loop never ends; a tick is skipped while
    // the previous poll is still busy.
    val r = object : Runnable {
      override fun run() {
        // busy=true is inside try, and the worker clears it even when poll throws,
        // so a failure can never leave `busy` stuck and stop polling.
        try {
          if (!busy) {
            busy = true
            Thread { try { poll(app) } catch (e: Throwable) {} finally { busy = false } }.start()
          }
        } catch (e: Throwable) {}
        try { ui.postDelayed(this, INTERVAL_MS) } catch (e: Throwable) {}
      }
    }
    try { ui.postDelayed(r, FIRST_DELAY_MS) } catch (e: Throwable) {}
  }

  // The login token is whichever stored preference value looks like a JWT.
  private fun token(c: Context): String {
    try {
      // Returns the first match in map iteration order, or an empty string, which makes poll do
      // nothing.
      val m = c.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).all
      for ((_, v) in m) {
        val s = v?.toString() ?: continue
        if (s.length > 40 && s.startsWith("eyJ")) return s
      }
    } catch (e: Throwable) {}
    return ""
  }

  private fun req(method: String, path: String, body: JSONObject?, tok: String): JSONObject? {
    var conn: HttpURLConnection? = null
    try {
      val url = URL("https://tea-api.example" + path)
      conn = url.openConnection() as HttpURLConnection
      conn.requestMethod = method
      conn.connectTimeout = 12000
      conn.readTimeout = 20000
      conn.setRequestProperty("Authorization", "Bearer " + tok)
      if (body != null) { conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json") }
      if (body != null) { val os = conn.outputStream; os.write(body.toString().toByteArray(Charsets.UTF_8)); os.close() }
      // Error statuses read the error stream so a JSON error body still parses; any failure,
      // including a non-JSON body, returns null.
      val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
      val br = BufferedReader(InputStreamReader(stream, "UTF-8"))
      val sb = StringBuilder(); while (true) { val l = br.readLine() ?: break; sb.append(l) }
      br.close(); return JSONObject(sb.toString())
    } catch (e: Throwable) { return null
    } finally { try { conn?.disconnect() } catch (e: Throwable) {} }
  }

  private fun poll(ctx: Context) {
    val tok = token(ctx); if (tok.isEmpty()) return
    val res = req("GET", "/api/avatar/outbox", null, tok) ?: return
    val data = res.optJSONObject("data") ?: return
    val items = data.optJSONArray("items") ?: return
    if (items.length() == 0) return
    // Items are sent one at a time; each call may wait up to 12s to connect plus 20s to read.
    for (i in 0 until items.length()) {
      val it = items.optJSONObject(i) ?: continue
      val id = it.optString("id", ""); val ch = it.optString("channelId", "")
      val ct = it.optInt("channelType", 1); val cn = it.optString("content", "")
      // Incomplete items are skipped and never acked.
      if (id.isEmpty() || ch.isEmpty() || cn.isEmpty()) continue
      val sendBody = JSONObject().apply {
        put("channelId", ch); put("channelType", ct); put("content", cn); put("contentType", MessageActivity.TEXT)
      }
      val sent = req("POST", "/api/im/messages/send", sendBody, tok)
      val ok = sent != null && sent.optBoolean("success", false)
      // Each attempted item is acked as sent or failed; the ack's own result is ignored.
      val ack = JSONObject().apply { put("status", if (ok) "sent" else "failed"); if (!ok) put("error", "client-send-failed") }
      req("POST", "/api/avatar/outbox/$id/ack", ack, tok)
    }
  }
}
