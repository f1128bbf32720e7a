/*
 * Wraps a single TextView as the row holder for chat messages.
 */
package com.beldelin.tea.mobile

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class ChatTextHolder(view: TextView) : RecyclerView.ViewHolder(view)
