/*
 * Downloads the file at apkUrl into the activity's cache directory and returns it, throwing on any
 * unsuccessful HTTP status before anything is written.
 */
package com.beldelin.tea.mobile

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

suspend fun MSettingsActivity.apkDownloadCall(): File {
    val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()
    val req = Request.Builder().url(apkUrl).build()
    return client.newCall(req).execute().use { r ->
        if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}")
        // The name includes latestVer, so a second download of the same version overwrites the
        // earlier file.
        val out = File(cacheDir, "beldelin-$latestVer.apk")
        FileOutputStream(out).use { fos -> r.body!!.byteStream().use { it.copyTo(fos) } }
        out
    }
}
