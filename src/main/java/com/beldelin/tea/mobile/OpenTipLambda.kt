/*
 * Sends a tip on the IO dispatcher, then toasts the result and re-renders the feed on success.
 */
package com.beldelin.tea.mobile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class OpenTipLambda(private val activity: MCommunityActivity, private val p: JSONObject, private val amt: Ref.IntRef) {
  suspend operator fun invoke() {
    // A thrown exception becomes null and counts as a failure, the same as a missing or false
    // success flag.
    val result = runCatching { withContext(Dispatchers.IO) { OpenTipPostRequest(activity, p, amt)() } }.getOrNull()
    if (result != null && result.optBoolean("success", false)) { activity.toast("💎 打赏成功"); activity.renderFeed() } else activity.toast("打赏失败")
  }
}
