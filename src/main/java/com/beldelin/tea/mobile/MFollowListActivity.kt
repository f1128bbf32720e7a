package com.beldelin.tea.mobile

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beldelin.tea.mobile.databinding.ActivityMfollowBinding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * 关注 / 粉丝列表（extra type=following|follower）。扫码关注时带 profileUid：先关注再列出。
 */
class MFollowListActivity : AppCompatActivity() {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var b: ActivityMfollowBinding
    private val users = mutableListOf<JSONObject>()
    private var type = "following"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMfollowBinding.inflate(layoutInflater)
        setContentView(b.root)
        type = intent.getStringExtra("type") ?: "following"
        b.mfTitle.text = if (type == "follower") "我的粉丝" else "我的关注"
        b.mfBack.setOnClickListener { finish() }
        b.mfRv.layoutManager = LinearLayoutManager(this)
        b.mfRv.adapter = Adapter()
        val follow = intent.getStringExtra("profileUid").orEmpty()
        scope.launch {
            if (follow.isNotBlank()) {
                val r = runCatching { ImApi.followTarget(token(), follow) }.getOrNull()
                toast(if (r?.optBoolean("success") == true) "✅ 已关注" else r?.optString("error", "关注失败") ?: "关注失败")
            }
            load()
        }
    }

    override fun onDestroy() { super.onDestroy(); scope.cancel() }

    private fun token(): String =
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""

    private suspend fun load() {
        val r = runCatching { ImApi.followList(token(), type) }.getOrNull()
        val arr = r?.optJSONObject("data")?.optJSONArray("list") ?: r?.optJSONArray("list") ?: JSONArray()
        users.clear()
        for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { users.add(it) }
        b.mfEmpty.text = if (r == null) "加载失败" else if (type == "follower") "还没有粉丝" else "还没有关注任何人"
        b.mfEmpty.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
        b.mfRv.adapter?.notifyDataSetChanged()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = users.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(this@MFollowListActivity).apply {
                setPadding(dp(14), dp(12), dp(14), dp(12)); textSize = 15f
            }) {}
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
            val u = users[i]
            val uid = u.optString("uid").ifBlank { u.optString("id") }
            (h.itemView as TextView).text = "${u.optString("nickname").ifBlank { u.optString("name").ifBlank { "茶友" } }}  · $uid"
        }
    }
}
