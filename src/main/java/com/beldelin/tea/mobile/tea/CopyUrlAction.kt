/*
 * Wraps one call to copyText with the stored activity and url as a no-argument callback, for any
 * place that takes a Function0.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.copyText
import kotlin.jvm.functions.Function0

/** 复制链接 */
internal class CopyUrlAction(
    private val activity: Activity,
    private val url: String,
) : Function0<Unit> {
    override fun invoke() { copyText(activity, url) }
}
