package com.beldelin.tea.mobile

import android.view.View
import android.widget.Button
import kotlin.jvm.internal.Ref

/** 成员资料卡的关注按钮：自己不显示，其余按当前关注状态显示文字。 */
internal fun showMemberCardDialogRenderBtn(isSelf: Boolean, btnFollow: Button, isFollowing: Ref.BooleanRef) {
    btnFollow.visibility = if (isSelf) View.GONE else View.VISIBLE
    btnFollow.text = if (isFollowing.element) "已关注" else "+ 关注"
}

/** 资料卡的关注与发消息按钮：自己的卡片两个都不显示。 */
internal fun renderBtn(isSelf: Boolean, btnFollow: Button, btnMsg: Button, isFollowing: Ref.BooleanRef) {
    showMemberCardDialogRenderBtn(isSelf, btnFollow, isFollowing)
    btnMsg.visibility = if (isSelf) View.GONE else View.VISIBLE
}
