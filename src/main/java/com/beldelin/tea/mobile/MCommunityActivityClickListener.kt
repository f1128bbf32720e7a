package com.beldelin.tea.mobile

import android.widget.TextView

import org.json.JSONObject

/**
 * Bundles the click's context so onClick forwards everything unchanged to
 * MCommunityActivity.handleClick.
 */
class MCommunityActivityClickListener(
    private val activity: MCommunityActivity,
    private val text: String,
    private val textView: TextView,
    private val flag: Boolean,
    private val payload: JSONObject,
) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View?) {
        MCommunityActivity.handleClick(activity, text, textView, flag, payload, v)
    }
}
