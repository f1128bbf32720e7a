/*
 * Sends a follow or unfollow request depending on the shared flag. On success it flips that flag,
 * redraws the button and toasts the new state. The request runs on the IO dispatcher, so
 * toggleFollow must be called from a coroutine.
 */
package com.beldelin.tea.mobile

import android.widget.Button
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 关注/取关操作 */
internal class MemberFollowAction(
    private val isFollowing: Ref.BooleanRef,
    private val activity: MessageActivity,
    private val uid: String,
    private val isSelf: Boolean,
    private val btnFollow: Button
) {
    suspend fun toggleFollow() {
        // A thrown exception becomes null and ends in the failure branch with the fallback
        // message.
        val res = runCatching {
            if (!isFollowing.element) {
                withContext(Dispatchers.IO) { ImApi.followTarget(activity.token, uid) }
            } else {
                withContext(Dispatchers.IO) { ImApi.unfollowTarget(activity.token, uid) }
            }
        }.getOrNull()
        if (res?.optBoolean("success", false) == true) {
            isFollowing.element = !isFollowing.element
            showMemberCardDialogRenderBtn(isSelf, btnFollow, isFollowing)
            activity.toast(if (isFollowing.element) "已关注" else "已取消关注")
        } else {
            activity.toast(res?.optString("error", "操作失败") ?: "操作失败")
        }
    }
}
