/*
 * Applies the outcome of a like or unlike request to the shared state and views. On success it
 * takes the server's liked flag and count. On failure it restores beforeLiked and beforeCount and
 * shows a toast. Both branches keep the Ref holders, the PostData fields, the discoverLiked set
 * and post.likedUids in step, then update the icon, the count text and the like box.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.IconView
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.PostData
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.discoverLiked
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.myUid
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.refreshLikeBox
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.toast
import kotlin.jvm.internal.Ref

/** 点赞结果回调 */
internal class LikeResultCallback(
    private val busy: Ref.BooleanRef,
    private val liked: Ref.BooleanRef,
    private val post: PostData,
    private val key: String,
    private val likeCount: Ref.IntRef,
    private val likeIcon: IconView,
    private val likeTv: TextView,
    private val activity: Activity,
    private val likeBox: LinearLayout,
    private val beforeLiked: Boolean,
    private val beforeCount: Int,
) : kotlin.jvm.functions.Function4<Boolean, Boolean, Int, String?, Unit> {
    override fun invoke(ok: Boolean, serverLiked: Boolean, count: Int, err: String?) {
        // This runs before and outside runCatching, so another click is allowed even if the
        // updates below throw.
        busy.element = false
        runCatching {
            if (ok) {
                liked.element = serverLiked
                post.liked = serverLiked
                if (serverLiked) discoverLiked.add(key) else discoverLiked.remove(key)
                // A negative count is treated as absent and keeps the current value; for example,
                // count -1 with a current value of 12 leaves 12.
                if (count >= 0) likeCount.element = count
                // 同步本人 uid 到 likedUids
                if (serverLiked) {
                    // The uid is added only when it is non-blank and not already listed, so
                    // repeated callbacks do not add it twice.
                    if (myUid.isNotBlank() && !post.likedUids.contains(myUid)) post.likedUids.add(myUid)
                } else post.likedUids.remove(myUid)
                // post.likes is copied from the Ref after the optional update, so the two always
                // agree.
                post.likes = likeCount.element
                likeIcon.active = liked.element
                likeTv.text = likeCount.element.toString()
                refreshLikeBox(activity, post, likeBox)
            } else {
                // Rolls back to the state from before the click; for example, beforeLiked false
                // and beforeCount 4 restore an unliked post with 4 likes.
                liked.element = beforeLiked
                likeCount.element = beforeCount
                post.liked = beforeLiked
                post.likes = beforeCount
                if (beforeLiked) discoverLiked.add(key) else discoverLiked.remove(key)
                if (beforeLiked) {
                    if (myUid.isNotBlank() && !post.likedUids.contains(myUid)) post.likedUids.add(myUid)
                } else post.likedUids.remove(myUid)
                likeIcon.active = beforeLiked
                likeTv.text = beforeCount.toString()
                refreshLikeBox(activity, post, likeBox)
                // Appends the error text when there is one; otherwise it shows the plain failure
                // message.
                toast(activity, if (err.isNullOrBlank()) "点赞失败" else "点赞失败：$err")
            }
        }
    }
}
