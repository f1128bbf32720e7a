/*
 * Closes the zoom dialog when the image view is clicked.
 */
package com.beldelin.tea.mobile

import android.app.Dialog
import android.view.View

internal class ImageZoomDismissListener(private val outer: ImageZoomClickListener, private val dialog: Dialog) : View.OnClickListener {
  override fun onClick(view: android.view.View): Unit { dialog.dismiss() }
}
