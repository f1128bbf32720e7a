/*
 * Opens a full-screen black dialog that shows the image at an address. A tap on the image
 * dismisses the dialog, touches go to a zoom handler, and the bitmap is loaded on a background
 * thread.
 */
package com.beldelin.tea.mobile

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView

internal class ImageZoomClickListener(private val activity: MCommunityActivity, private val imageUrl: String) : View.OnClickListener {
  override fun onClick(view: android.view.View): Unit {
    val dialog = Dialog(activity, android.R.style.Theme_Holo_Light)
    val dialogView = FrameLayout(dialog.context).apply { setBackgroundColor(Color.BLACK) }
    val zoomedImageView = ZoomableImageView(dialog.context).apply { layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT); scaleType = ImageView.ScaleType.FIT_CENTER }
    dialogView.addView(zoomedImageView)
    dialog.setContentView(dialogView)
    dialog.window?.apply {
      // The window is set to match its parent in both directions, so the black frame fills the
      // screen.
      attributes = attributes.apply { width = WindowManager.LayoutParams.MATCH_PARENT; height = WindowManager.LayoutParams.MATCH_PARENT }
    }
    zoomedImageView.setOnClickListener(ImageZoomDismissListener(this, dialog))
    // Pinch zooms; a tap at scale 1 or below closes the dialog.
    zoomedImageView.setOnTouchListener(ImageZoomTouchListener(dialog))
    // The dialog is shown before the download starts, so it stays empty until the bitmap is posted
    // in.
    dialog.show()
    Thread(LoadImageRunnable(imageUrl, zoomedImageView)).start()
  }
}
