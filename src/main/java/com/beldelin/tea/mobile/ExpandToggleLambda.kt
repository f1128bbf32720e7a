/*
 * Toggles a text body between a three-line preview that ends in an ellipsis and its full length,
 * and relabels the button to match.
 */
package com.beldelin.tea.mobile

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class ExpandToggleLambda(private val expanded: Ref.BooleanRef, private val body: TextView, private val expandBtn: TextView) : (View) -> Unit {
  override operator fun invoke(v: View) {
    // The flag is a shared reference, so its state carries over from one click to the next.
    expanded.element = !expanded.element
    body.maxLines = if (expanded.element) Int.MAX_VALUE else 3
    body.ellipsize = if (expanded.element) null else TextUtils.TruncateAt.END
    expandBtn.text = if (expanded.element) "收起 ⌄" else "展开 ⌄"
  }
}
