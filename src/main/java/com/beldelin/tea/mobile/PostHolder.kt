/*
 * Wraps a LinearLayout card as the row holder that PostAdapter creates.
 */
package com.beldelin.tea.mobile

import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

class PostHolder(v: LinearLayout) : RecyclerView.ViewHolder(v)
