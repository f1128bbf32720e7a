/*
 * Closes the dialog held in the shared reference when invoked. The element is read only at call
 * time, so it may be assigned after construction.
 */
package com.beldelin.tea.mobile.tea

import android.app.AlertDialog
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/** 关闭分享弹窗 */
internal class DismissShareDialog(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
) : Function0<Unit> {
    override fun invoke() { runCatching { dlg.element?.dismiss() } }
}
