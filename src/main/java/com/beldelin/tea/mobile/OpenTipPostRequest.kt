/*
 * Posts a tip with the activity's token, the post's id field and the amount read at call time.
 */
package com.beldelin.tea.mobile

import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class OpenTipPostRequest(private val activity: MCommunityActivity, private val p: JSONObject, private val amt: Ref.IntRef) {
  suspend operator fun invoke(): JSONObject = ImApi.teaPostTip(activity.token(), p.optString("id"), amt.element)
}
