/*
 * Forwards each click, together with the values captured at construction, to
 * MusicActivity.handleClick, where all the click handling is done.
 */
package com.beldelin.tea.mobile.music

import android.view.View
import android.widget.TextView

/**
 * MusicActivity 中的点击监听：捕获的变量（onPick/name/multi/activity/tv/isOn/group）
 * 在点击时交给 MusicActivity.handleClick 处理。
 */
internal class MusicActivityClickListener(
    private val onPick: ((String) -> Unit)?,
    private val name: String,
    private val multi: Boolean,
    private val activity: MusicActivity,
    private val tv: TextView,
    private val isOn: ((String) -> Boolean)?,
    private val group: String,
) : View.OnClickListener {
    override fun onClick(v: View) {
        MusicActivity.handleClick(onPick, name, multi, activity, tv, isOn, group, v)
    }
}
