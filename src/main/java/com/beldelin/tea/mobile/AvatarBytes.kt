/*
 * Loads the image behind a content URI on the IO dispatcher, shrinks it so neither side exceeds
 * 512 pixels, and returns it as JPEG bytes at quality 88.
 */
package com.beldelin.tea.mobile

import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MSettingsActivity.avatarBytes(uri: Uri): ByteArray =
        withContext(Dispatchers.IO) {
            val bmp =
                    android.provider.MediaStore.Images.Media.getBitmap(contentResolver, uri)
            val maxSize = 512
            val w = bmp.width
            val h = bmp.height
            val (newW, newH) = if (w > maxSize || h > maxSize) {
                // Scaling by the longer side keeps the aspect ratio: 2048x1024 gives ratio 0.25,
                // so 512x256, while images at or under 512 keep their size.
                val ratio = maxSize.toFloat() / maxOf(w, h)
                (w * ratio).toInt() to (h * ratio).toInt()
            } else w to h
            val scaled = android.graphics.Bitmap.createScaledBitmap(bmp, newW, newH, true)
            val stream = java.io.ByteArrayOutputStream()
            scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 88, stream)
            stream.toByteArray()
        }
