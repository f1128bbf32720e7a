/*
 * Share-dialog action that closes that dialog and then opens the forward picker for the same post.
 * Both steps share one runCatching, so if dismiss throws, the picker is not shown.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.app.AlertDialog
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.PostData
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.showForwardPicker
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/** 分享弹窗：转发 */
internal class ShareSheetForward(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
    private val activity: Activity,
    private val post: PostData,
) : Function0<Unit> {
    override fun invoke() { runCatching { dlg.element?.dismiss(); showForwardPicker(activity, post) } }
}
