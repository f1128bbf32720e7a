/*
 * Re-renders the forward picker on every change to the search field. It passes the channel list,
 * the load flag, the dialog holder and the post through to showForwardPickerRender, together with
 * the new text.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.ImChannel
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.PostData
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.showForwardPickerRender
import kotlin.jvm.internal.Ref

/** 转发选择：搜索输入变化 */
internal class ForwardSearchWatcher(
    private val listBox: LinearLayout,
    private val loaded: Ref.BooleanRef,
    private val activity: Activity,
    private val all: List<ImChannel>,
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val post: PostData,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}
    /**
     * Only this callback does any work. A null text becomes an empty query, and runCatching keeps
     * a rendering exception from propagating out of the text callback.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        runCatching {
            showForwardPickerRender(
                listBox, loaded, activity, all, dlg, post,
                (s?.toString() ?: ""),
            )
        }
    }
}
