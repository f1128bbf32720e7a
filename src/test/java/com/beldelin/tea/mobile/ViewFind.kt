package com.beldelin.tea.mobile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** This view and every view under it, depth first. */
fun View.tree(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

/** The TextViews (buttons, chips, fields) under this view whose text is [t]. */
fun View.withText(t: String): List<TextView> = tree().filterIsInstance<TextView>().filter { it.text.toString() == t }
