package com.beldelin.tea.mobile

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** 礼物列表 ViewHolder */
class GiftViewHolder(view: View) : RecyclerView.ViewHolder(view)
