/*
 * Shows each shop from the activity's shops list as a two-line TextView: the name, then a short
 * description.
 */
package com.beldelin.tea.mobile

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ShopAdapter(private val a: MCityActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = a.shops.size
    override fun onCreateViewHolder(p: ViewGroup, vt: Int) =
        ShopHolder(a, TextView(a))

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
        // The description uses desc, or bizDesc when desc is absent, and is cut to 40 characters;
        // the name is not truncated.
        val s = a.shops[i]
        (h.itemView as TextView).text =
            "🏪 " + s.optString("name") + "\n" + s.optString("desc", s.optString("bizDesc"))
                .take(40)
    }
}
