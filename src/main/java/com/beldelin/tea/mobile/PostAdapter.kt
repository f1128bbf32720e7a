/*
 * Binds each JSON post from the activity's posts list into a LinearLayout built by a.card,
 * rebuilding that layout's children on every bind. A card shows a headline, an optional content
 * preview, a vote card for candidacies and a stats footer. Tapping a card opens the post detail.
 */
package com.beldelin.tea.mobile

import android.graphics.Typeface
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.json.JSONArray

class PostAdapter(private val a: MCityActivity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The count is read live from a.posts, so the list must be notified after posts changes.
     */
    override fun getItemCount() = a.posts.size
    override fun onCreateViewHolder(p: ViewGroup, vt: Int) =
        PostHolder(a.card(a))

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
        val p = a.posts[i]
        val v = h.itemView as LinearLayout
        val title = p.optString("title")
        val content = p.optString("content")
        // Recycled holders still hold the previous post's children, so clearing them stops views
        // from stacking up.
        v.removeAllViews()
        v.addView(TextView(a).apply {
            // With no title, the first 40 characters of content serve as the headline; for
            // example, a 100-character post shows 40.
            text = title.ifBlank { content.take(40) }; textSize = 15f; setTypeface(
            null,
            Typeface.BOLD
        ); setTextColor(0xFF1A2333.toInt())
            setPadding(a.dp(14), a.dp(12), a.dp(14), 0)
        })
        // The preview appears only when a title exists, because otherwise content is already the
        // headline.
        if (title.isNotBlank()) v.addView(TextView(a).apply {
            text = content.ifBlank { "" }; setTextColor(0xFF4B5563.toInt()); textSize = 13f
            setPadding(a.dp(14), a.dp(4), a.dp(14), 0); maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
        })
        if (p.optBoolean("isCandidacy")) v.addView(a.voteCard(p))
        v.addView(TextView(a).apply {
            // Likes prefer the likeCount field and fall back to the length of the likes array;
            // missing arrays count as 0.
            text =
                "👍 ${p.optString("likeCount", (p.optJSONArray("likes") ?: JSONArray()).length().toString())}  💬 ${(p.optJSONArray("comments") ?: JSONArray()).length()}  ▸ 查看全文"
            textSize = 12f; setTextColor(0xFF8A93A3.toInt())
            setPadding(a.dp(14), a.dp(6), a.dp(14), a.dp(12))
        })
        // The listener is replaced on each bind, so it always opens the post currently bound.
        v.setOnClickListener { a.showPostDetail(p) }
    }
}
