/*
 * Installs a process-wide uncaught-exception handler that records a crash report before passing
 * the exception on to the handler that was installed before it. install must run first, because it
 * stores the application context that handle needs for the file directory, the app version and the
 * stored token. The report is first written to a file, then posted from a helper thread that the
 * crashing thread waits on for at most three seconds.
 */
package com.beldelin.tea.mobile.notify

import android.content.Context
import android.os.Build
import java.io.File

/**
 * 崩溃日志：捕获未处理异常写入本地文件，并尝试立即上传。
 */
object CrashLogger {
  private var installed = false
  private var ctx: Context? = null

  fun install(context: Context) {
    // The flag turns repeat calls into no-ops, so the handler is never wrapped twice.
    if (installed) return; installed = true; ctx = context.applicationContext
    val prev = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
      try { handle(t, e) } catch (_: Throwable) {}
      // Chaining to the earlier handler keeps the platform's normal crash behaviour after the
      // report is made.
      try { prev?.uncaughtException(t, e) } catch (_: Throwable) {}
    }
  }

  private fun handle(t: Thread, e: Throwable) {
    val sw = java.io.StringWriter(); e.printStackTrace(java.io.PrintWriter(sw))
    val stack = "Thread: ${t.name}\n$sw"
    val c = ctx
    val extra = buildString {
      append("brand=${Build.BRAND} model=${Build.MODEL} os=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT} abi=${Build.SUPPORTED_ABIS.joinToString(",")}")
    }
    val appVer = try { c?.packageManager?.getPackageInfo(c?.packageName ?: "", 0)?.versionName ?: "" } catch (_: Throwable) { "" }
    // 1) 本地落盘
    try {
      val dir = File(c?.getExternalFilesDir(null), "")
      val f = File(dir, "crash_${System.currentTimeMillis()}.log")
      f.writeText("$stack\n$extra\napp=$appVer")
    } catch (_: Throwable) {}
    // 2) 尝试立即上传（最多等待 3 秒）
    try {
      val token = token(c)
      val payload = org.json.JSONObject()
        .put("platform", "android").put("brand", Build.BRAND).put("model", Build.MODEL)
        .put("osVersion", Build.VERSION.RELEASE).put("appVersion", appVer)
        .put("stack", stack).put("extra", "$extra; thread=${t.name}").toString()
      val th = Thread {
        try {
          val conn = (java.net.URL("https://backend.example/api/crash/report").openConnection()
            as java.net.HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 8000; readTimeout = 12000
            setRequestProperty("Content-Type", "application/json")
            if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
          }
          conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
          conn.responseCode
        } catch (_: Throwable) {}
      }
      // join(3000) bounds the wait, so handle returns after three seconds even though the 8000 ms
      // connect and 12000 ms read timeouts would allow longer.
      th.start(); th.join(3000)
    } catch (_: Throwable) {}
  }

  private fun token(c: Context?): String {
    if (c == null) return ""
    try { val sp = c.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE)
      // Returns the first preference value whose string form is longer than 40 characters and
      // starts with the fixed prefix. If none matches it returns empty, and then no Authorization
      // header is sent.
      for ((_,v) in sp.all) { val s = v?.toString() ?: continue; if (s.length > 40 && s.startsWith("eyJ")) return s }
    } catch (_: Throwable) {}
    return ""
  }
}
