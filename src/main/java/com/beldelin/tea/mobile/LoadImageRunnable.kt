/*
 * Downloads and decodes an image on a worker thread, then hands the bitmap to the view through a
 * posted runnable.
 */
package com.beldelin.tea.mobile

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

internal class LoadImageRunnable(private val imageUrl: String, val imageView: ImageView) : Runnable {
  override fun run() {
    try {
      val conn = URL(imageUrl).openConnection() as HttpURLConnection
      try {
        conn.doInput = true
        conn.connect()
        val inputStream = conn.inputStream
        val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
        imageView.post(LoadImagePostRunnable(this, bitmap))
      } finally { conn.disconnect() }
    } catch (e: Throwable) { e.printStackTrace() }
  }
}
