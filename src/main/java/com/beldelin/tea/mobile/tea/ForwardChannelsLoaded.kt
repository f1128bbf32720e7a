/*
 * Receives the loaded channel list for the forward picker. It copies the channels into the shared
 * list, marks loading as done, and redraws the picker for whatever search text is already typed.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.ImChannel
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.PostData
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.showForwardPickerRender
import kotlin.jvm.internal.Ref

/** 转发私聊列表加载完成回调 */
internal class ForwardChannelsLoaded(
    private val all: MutableList<ImChannel>,
    private val loaded: Ref.BooleanRef,
    private val search: EditText,
    private val listBox: LinearLayout,
    private val activity: Activity,
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val post: PostData,
) : kotlin.jvm.functions.Function1<List<ImChannel>, Unit> {
    override fun invoke(threads: List<ImChannel>) {
        runCatching {
            // The list is cleared first, so a repeated load replaces the contents rather than
            // appending. The list is changed in place, so every holder of this list sees the new
            // channels.
            all.clear(); all.addAll(threads)
            loaded.element = true
            // A null field text becomes an empty query, and a query typed while loading is applied
            // at once.
            showForwardPickerRender(listBox, loaded, activity, all, dlg, post, search.text?.toString() ?: "")
        }
    }
}
