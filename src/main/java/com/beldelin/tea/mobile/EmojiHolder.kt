/*
 * Wraps a single TextView as the cell holder for one emoji.
 */
package com.beldelin.tea.mobile

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class EmojiHolder(view: TextView) : RecyclerView.ViewHolder(view)
