/*
 * A plain RecyclerView holder that only wraps an inflated item view.
 */
package com.beldelin.tea.mobile

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ConvoViewHolder(view: View) : RecyclerView.ViewHolder(view)
