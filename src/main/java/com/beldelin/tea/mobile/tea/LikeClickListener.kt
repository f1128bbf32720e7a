/*
 * Forwards a like-button click, with the clicked view, to likeClick, along with the post key and
 * the views to update. The busy, liked and count values are mutable Ref holders, so changes made
 * through them elsewhere are seen by the next click.
 */
package com.beldelin.tea.mobile.tea

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.IconView
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.PostData
import com.beldelin.tea.mobile.tea.DiscoverFeedActions.likeClick
import kotlin.jvm.internal.Ref

/** 点赞按钮点击监听 */
internal class LikeClickListener(
    private val busy: Ref.BooleanRef,
    private val liked: Ref.BooleanRef,
    private val likeCount: Ref.IntRef,
    private val key: String,
    private val post: PostData,
    private val likeIcon: IconView,
    private val likeTv: TextView,
    private val activity: Activity,
    private val likeBox: LinearLayout,
) : View.OnClickListener {
    override fun onClick(v: View) = likeClick(busy, liked, likeCount, key, post, likeIcon, likeTv, activity, likeBox, v)
}
