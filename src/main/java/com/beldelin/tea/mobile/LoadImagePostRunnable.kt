/*
 * Sets the downloaded bitmap on the image view once the view runs it through post.
 */
package com.beldelin.tea.mobile

import android.graphics.Bitmap

internal class LoadImagePostRunnable(private val outer: LoadImageRunnable, private val bitmap: Bitmap) : Runnable {
  override fun run() { outer.imageView.setImageBitmap(bitmap) }
}
