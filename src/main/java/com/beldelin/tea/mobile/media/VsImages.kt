/*
 * Loads thumbnails from URLs into ImageViews, holding up to 32 decoded bitmaps in memory. load
 * shows a cache hit at once; otherwise a daemon thread downloads and decodes through fetch, caches
 * the result and posts it to the UI thread. The view's tag carries the newest requested URL, so
 * late downloads for a reused view are dropped.
 */
package com.beldelin.tea.mobile.media

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

// 缩略图加载
internal object VsImages {
    private val cache = LruCache<String, Bitmap>(32)

    fun load(act: Activity, iv: ImageView, url: String) {
        if (url.isEmpty()) return
        // The UI-thread check compares against this tag, so a reused view only ever shows the
        // image of its latest request.
        try { iv.tag = url } catch (e: Throwable) {}
        try {
            val hit = cache.get(url)
            if (hit != null) { iv.setImageBitmap(hit); return }
        } catch (e: Throwable) {}
        Thread {
            try {
                val bmp = fetch(url) ?: return@Thread
                try { cache.put(url, bmp) } catch (e: Throwable) {}
                act.runOnUiThread {
                    try { if (iv.tag == url) iv.setImageBitmap(bmp) } catch (e: Throwable) {}
                }
            } catch (e: Throwable) {}
        }.apply { isDaemon = true }.start()
    }

    private fun fetch(url: String): Bitmap? {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 12000; conn.readTimeout = 25000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "beldelin-tea-app")
        val bytes = try {
            val stream = conn.inputStream
            try { stream.readBytes() } finally { try { stream.close() } catch (e: Throwable) {} }
        } finally { try { conn.disconnect() } catch (e: Throwable) {} }
        if (bytes.isEmpty()) return null
        // 先测尺寸，长边不超过 ~720 抽样解码，防 OOM
        val opt = BitmapFactory.Options(); opt.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
        var w = opt.outWidth; var h = opt.outHeight; var sample = 1
        if (w > 0 && h > 0) {
            // Doubles the sample until both sides fit: 3000x2000 gives sample 8 (375x250). If
            // bounds could not be read, sample stays 1.
            while ((w / sample) > 720 || (h / sample) > 720) sample *= 2
        }
        val opt2 = BitmapFactory.Options(); opt2.inSampleSize = sample
        // Two bytes per pixel with no alpha, half the memory of ARGB_8888.
        opt2.inPreferredConfig = Bitmap.Config.RGB_565
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt2)
    }
}
