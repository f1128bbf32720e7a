/*
 * Shows a scrollable list of either diamond log entries or received gift records, chosen by the
 * "kind" intent extra. onCreate wires the views and launches load on a main-thread coroutine
 * scope, which onDestroy cancels. load fetches JSON through ImApi with the stored token, refills
 * the shared items list, then refreshes the adapter and the empty-state label. The adapter builds
 * each row in code with createRow and formats it by kind, using fmtTs for timestamps and dp for
 * sizes.
 */
package com.beldelin.tea.mobile

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beldelin.tea.mobile.fix.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import org.json.JSONObject

class MAssetsActivity : AppCompatActivity() {
    private lateinit var empty: TextView
    private lateinit var rv: RecyclerView
    /**
     * Any value other than "diamond" is treated as gift, both here and in load and
     * onBindViewHolder.
     */
    private var kind = "gift"   // "gift" | "diamond"
    private val items = mutableListOf<JSONObject>()
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_massets)
        kind = intent.getStringExtra("kind") ?: "gift"
        findViewById<TextView>(R.id.maTitle).text = if (kind == "diamond") "钻石明细" else "我的礼物"
        findViewById<View>(R.id.maBack).setOnClickListener { finish() }
        rv = findViewById(R.id.maRv)
        empty = findViewById(R.id.maEmpty)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = Adapter()
        // Failures are swallowed, so a failed load leaves the list empty.
        scope.launch { runCatching { load() } }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun token(): String =
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""

    private suspend fun load() {
        val data = runCatching {
            if (kind == "diamond") ImApi.diamonds(token()) else ImApi.giftsReceived(token())
        }.getOrNull()?.optJSONObject("data")
        // Stops here if onDestroy already cancelled the scope, so the list and views are not
        // touched after destruction.
        scope.ensureActive()
        items.clear()
        // Diamond responses carry entries under "logs" and gift responses under "records"; a
        // missing data object or array yields an empty list and shows the empty label.
        val arr = data?.optJSONArray(if (kind == "diamond") "logs" else "records")
        arr?.let { for (i in 0 until it.length()) items.add(it.optJSONObject(i)) }
        runOnUiThread {
            empty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            rv.adapter?.notifyDataSetChanged()
        }
    }

    private fun createRow(): View {
        val llp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        llp.setMargins(dp(6), dp(4), dp(6), dp(4))
        val ll = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setBackgroundColor(0xFFFFFFFF.toInt())
            layoutParams = llp
        }
        val title = TextView(this).apply { textSize = 15f; setTextColor(0xFF1A2333.toInt()) }
        val sub = TextView(this).apply { textSize = 12f; setTextColor(0xFF97A0AD.toInt()) }
        ll.addView(title); ll.addView(sub)
        // The two TextViews are stored in the tag so binding reaches them without lookups; index 0
        // is the title and 1 the subtitle.
        ll.tag = arrayOf(title, sub)
        return ll
    }

    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(p: ViewGroup, vt: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(createRow()) {}
        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val o = items[pos]
            val views = (h.itemView as LinearLayout).tag as Array<TextView>
            if (kind == "diamond") {
                val amt = o.optDouble("amount")
                // Only positive amounts get a "+" and green colour; a negative amount keeps its
                // own minus sign, and zero shows no sign in red.
                val plus = amt > 0
                views[0].text = (if (plus) "+" else "") + amt + " 钻石  ·  " + o.optString("type")
                views[0].setTextColor(if (plus) 0xFF16A34A.toInt() else 0xFFE04545.toInt())
                views[1].text = (o.optString("remark").ifBlank { o.optString("type") }) + "  " + fmtTs(o.optString("createdAt"))
            } else {
                views[0].text = "🧧 " + o.optString("giftName") + "  ·  " + o.optString("priceDiamonds") + "钻"
                views[1].text = "来自 " + (o.optString("senderName").ifBlank { "匿名" }) + "  ·  " + fmtTs(o.optString("createdAt"))
            }
        }
    }

    private fun fmtTs(s: String): String {
        if (s.isBlank()) return ""
        // For a value shaped like YYYY-MM-DDTHH:MM:SS.sssZ, the fraction and zone are cut off and
        // characters 5 to 15 remain, giving "MM-DD HH:MM"; strings shorter than 16 characters pass
        // through unchanged.
        return runCatching { s.replace('T', ' ').substringBefore('.').substringBefore('Z').let { if (it.length >= 16) it.substring(5, 16) else it } }.getOrDefault("")
    }

    /**
     * Converts dp to pixels and truncates, so 6 at density 2.5 gives 15.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
