package com.beldelin.tea.mobile.music

import android.view.View
import android.widget.TextView

/**
 * MusicActivity 中的点击监听：捕获的变量（onFirst/text/flag/activity/textView/onSecond/label）
 * 在点击时交给 MusicActivity.handleClick 处理。
 */
internal class MusicActivityClickListener(
    private val onFirst: ((String) -> Unit)?,
    private val text: String,
    private val flag: Boolean,
    private val activity: MusicActivity,
    private val textView: TextView,
    private val onSecond: ((String) -> Boolean)?,
    private val label: String,
) : View.OnClickListener {
    /**
     * All captured values and the clicked view are passed unchanged to MusicActivity.handleClick;
     * this class adds no logic.
     */
    override fun onClick(v: View) {
        MusicActivity.handleClick(onFirst, text, flag, activity, textView, onSecond, label, v)
    }
}
