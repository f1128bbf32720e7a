/*
 * Shows a leaderboard. onCreate wires a back button and a RecyclerView, then launches a
 * main-dispatcher coroutine that fetches leaderboard JSON using a token from private preferences.
 * The data.list array is parsed into Entry rows in one mutable list that the inner Adapter reads
 * directly, so the list is refilled before the adapter is notified.
 */
package com.beldelin.tea.mobile

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beldelin.tea.mobile.fix.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray

class MLeaderboardActivity : AppCompatActivity() {

    /**
     * Cancelled in onDestroy, so a pending load stops with the activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var rv: RecyclerView
    private lateinit var empty: TextView
    private val list = mutableListOf<Entry>()

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)
        findViewById<View>(R.id.lbBack).setOnClickListener { finish() }
        rv = findViewById(R.id.lbRv)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = Adapter()
        empty = findViewById(R.id.lbEmpty)
        // Any exception thrown by load is swallowed, leaving the views as the layout set them.
        scope.launch { runCatching { load() } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun token(): String = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""

    private suspend fun load() {
        // A failed request becomes null and falls through to an empty array, so errors show the
        // empty-state label instead of crashing.
        val resp = runCatching { ImApi.leaderboard(token()) }.getOrNull()
        val arr: JSONArray = resp?.optJSONObject("data")?.optJSONArray("list") ?: JSONArray()
        // The list is cleared before refilling, so repeated loads do not duplicate rows.
        list.clear()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i)
            // Rank falls back to the 1-based position in the list
            list.add(Entry(o.optInt("rank", i + 1), o.optString("uid", ""), o.optLong("gongfen", 0)))
        }
        runOnUiThread {
            rv.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
            empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
            rv.adapter?.notifyDataSetChanged()
        }
    }

    private data class Entry(val rank: Int, val uid: String, val gongfen: Long)

    private inner class Adapter : RecyclerView.Adapter<VH>() {
        @Override
        override fun getItemCount(): Int = list.size
        @Override
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): VH =
            VH(layoutInflater.inflate(R.layout.item_leaderboard, parent, false))
        @Override
        override fun onBindViewHolder(h: VH, pos: Int) {
            val e = list[pos]
            h.rank.text = e.rank.toString()
            // Top three ranks are highlighted
            h.rank.setTextColor(if (pos < 3) 0xFFF59E0B.toInt() else 0xFF666666.toInt())
            // The ellipsis is added even when the uid has eight or fewer characters.
            h.uid.text = e.uid.take(8) + "…"
            h.gf.text = "${e.gongfen} 工分"
        }
    }

    private class VH(v: View) : RecyclerView.ViewHolder(v) {
        var rank: TextView = v.findViewById(R.id.lbRank)
        var uid: TextView = v.findViewById(R.id.lbUid)
        var gf: TextView = v.findViewById(R.id.lbGf)
    }
}
