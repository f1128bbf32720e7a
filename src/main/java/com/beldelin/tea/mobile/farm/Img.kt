package com.beldelin.tea.mobile.farm

import android.widget.ImageView
import coil.load

/**
 * Loads a network image into the view with Coil.
 */
object Img {
    @JvmStatic
    fun load(iv: ImageView, url: String?) { iv.load(url) }
}
