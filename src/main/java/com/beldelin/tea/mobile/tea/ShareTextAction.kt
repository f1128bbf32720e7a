/*
 * Sends the given text through the system share chooser as plain text, with a bracketed subject
 * built from the post's nickname.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.PostData
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.toast
import kotlin.jvm.functions.Function0

/** 分享弹窗：通过系统分享发送文字 */
internal class ShareTextAction(
    private val post: PostData,
    private val text: String,
    private val activity: Activity,
) : Function0<Unit> {
    override fun invoke() {
        runCatching {
            val intent = android.content.Intent(android.content.Intent.ACTION_SEND)
            intent.type = "text/plain"
            // A blank nickname falls back to 茶友, so the subject never has empty brackets.
            val nick = if (post.nickname.isNotBlank()) post.nickname else "茶友"
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "【$nick】")
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text)
            // Any exception while building or starting the chooser ends in the retry toast below.
            activity.startActivity(android.content.Intent.createChooser(intent, "分享到"))
        }.onFailure { toast(activity, "分享失败，请重试") }
    }
}
