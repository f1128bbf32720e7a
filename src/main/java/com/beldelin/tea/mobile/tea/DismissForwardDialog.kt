/*
 * Closes the dialog held in the shared reference when invoked. A null element is skipped, and an
 * exception from dismiss is swallowed.
 */
package com.beldelin.tea.mobile.tea

import android.app.AlertDialog
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/** 关闭转发弹窗 */
internal class DismissForwardDialog(
    private val dlg: Ref.ObjectRef<AlertDialog?>,
) : Function0<Unit> {
    override fun invoke() { runCatching { dlg.element?.dismiss() } }
}
