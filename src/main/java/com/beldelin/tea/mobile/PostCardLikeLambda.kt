/*
 * Passes a like action for one post card to the activity, with the button, the current liked state
 * and the post.
 */
package com.beldelin.tea.mobile

import android.widget.TextView
import org.json.JSONObject

internal class PostCardLikeLambda(private val activity: MCommunityActivity, private val pid: String, private val likeBtn: TextView, private val liked: Boolean, private val p: JSONObject) {
  suspend operator fun invoke() { activity.like(pid, likeBtn, liked, p) }
}
