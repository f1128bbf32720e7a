/*
 * Listens for clicks and forwards each one, with the post id, like button, liked flag and post
 * fixed at construction, to MCommunityActivity.handleClick.
 */
package com.beldelin.tea.mobile

import android.widget.TextView

import org.json.JSONObject

class MCommunityActivityClickListener(
    private val activity: MCommunityActivity,
    private val postId: String,
    private val likeBtn: TextView,
    private val liked: Boolean,
    private val post: JSONObject,
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        MCommunityActivity.handleClick(activity, postId, likeBtn, liked, post, v)
    }
}
