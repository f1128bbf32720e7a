/*
 * Adapts the activity's toast into a plain String-to-Unit function value.
 */
package com.beldelin.tea.mobile

internal class ToastMessageCallback(private val activity: MessageActivity) : (String) -> Unit {
    override fun invoke(msg: String) {
        activity.toast(msg)
    }
}
