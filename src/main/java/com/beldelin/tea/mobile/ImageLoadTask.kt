/*
 * Downloads an image on whatever thread runs this task and decodes it into a bitmap. It then posts
 * the bitmap to the view's thread, and any failure is only printed.
 */
package com.beldelin.tea.mobile

import android.widget.ImageView

/** 简单图片加载任务 */
internal class ImageLoadTask(private val imageUrl: String, private val imageView: ImageView) : Runnable {
    override fun run() {
        try {
            val url = java.net.URL(imageUrl)
            val connection = url.openConnection() as java.net.HttpURLConnection
            val bitmap = try {
                connection.doInput = true
                connection.connect()
                val input = connection.inputStream
                input.use { android.graphics.BitmapFactory.decodeStream(it) }
            } finally {
                // This sits in finally, so the connection closes even if reading or decoding
                // throws.
                connection.disconnect()
            }
            // A null result means the data was not a decodable image, and the view is left
            // unchanged.
            if (bitmap != null) {
                imageView.post {
                    imageView.setImageBitmap(bitmap)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
