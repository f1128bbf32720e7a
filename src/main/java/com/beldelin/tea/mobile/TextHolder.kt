/*
 * Wraps a single TextView as a generic text row holder.
 */
package com.beldelin.tea.mobile

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

internal class TextHolder(view: TextView) : RecyclerView.ViewHolder(view)
