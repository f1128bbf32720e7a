/*
 * Sends a follow or unfollow for uid on the IO dispatcher and, only on success, flips the shared
 * flag, calls renderBtn and toasts the new state.
 */
package com.beldelin.tea.mobile

import android.widget.Button
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleFollow(
        isFollowing: Ref.BooleanRef,
        activity: MCommunityActivity,
        uid: String,
        isSelf: Boolean,
        btnFollow: Button,
        btnMsg: Button
) {
    // want is the opposite of the current state.
    val want = !isFollowing.element
    val r =
            runCatching {
                        withContext(Dispatchers.IO) {
                            if (want) followRequest(activity, uid) else unfollowRequest(activity, uid)
                        }
                    }
                    .getOrNull()
    // Null or unsuccessful results show the server's error text, or a default.
    if (r?.optBoolean("success") == true) {
        isFollowing.element = !isFollowing.element
        renderBtn(isSelf, btnFollow, btnMsg, isFollowing)
        activity.toast(if (isFollowing.element) "已关注" else "已取消关注")
    } else activity.toast(r?.optString("error", "操作失败") ?: "操作失败")
}
