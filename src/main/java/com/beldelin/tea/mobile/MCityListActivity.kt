/*
 * Shows the cities from ImApi.cityList as a tappable list and sends each tap either into
 * MCityActivity or to an invite-code dialog. load fetches on the IO dispatcher from a
 * Main-dispatcher scope, falls back to an empty array on any failure, and passes the array to
 * render. Taps go through onCityTap, which calls openCity when the row's myStatus is "active" and
 * joinDialog otherwise. A successful join also ends in openCity. The shared scope is cancelled in
 * onDestroy, so pending loads and join requests stop with the activity.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beldelin.tea.mobile.fix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 城市列表:点已加入→进城;未加入→输邀请码加入。 */
class MCityListActivity : AppCompatActivity() {
    /**
     * Main dispatcher means the code after each withContext block resumes on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    fun token(): String =
        getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mcitylist)
        findViewById<View>(R.id.mclBack).setOnClickListener { finish() }
        scope.launch { load() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on resume refreshes each city's status after coming back from a city screen or
        // a join.
        scope.launch { load() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun load() {
        // runCatching turns network or parse exceptions into null, which ends up as an empty list.
        val j = runCatching { withContext(Dispatchers.IO) { ImApi.cityList(token()) } }.getOrNull()
        // Cities may sit under data or at the top level; if neither holds an array, the list is
        // empty.
        val arr: JSONArray = j?.optJSONObject("data")?.optJSONArray("cities")
            ?: j?.optJSONArray("cities") ?: JSONArray()
        runOnUiThread { render(arr) }
    }

    private fun render(arr: JSONArray) {
        findViewById<TextView>(R.id.mclEmpty).visibility = if (arr.length() == 0) View.VISIBLE else View.GONE
        val rv = findViewById<RecyclerView>(R.id.mclList)
        rv.layoutManager = LinearLayoutManager(this)
        // The adapter captures this arr, so each render replaces the adapter instead of updating
        // rows.
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = arr.length()
            override fun onCreateViewHolder(p0: ViewGroup, p1: Int): RecyclerView.ViewHolder {
                val tv = TextView(this@MCityListActivity)
                tv.textSize = 15f
                tv.setTextColor(0xFF1A2333.toInt())
                // At density 1.5, dp(15) = 22.5, which toInt truncates to 22 px.
                tv.setPadding(dp(14), dp(15), dp(14), dp(15))
                tv.setBackgroundResource(R.drawable.bg_city_item)
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.setMargins(dp(12), dp(6), dp(12), dp(6))
                tv.layoutParams = lp
                return object : RecyclerView.ViewHolder(tv) {}
            }
            override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
                val c = arr.optJSONObject(i)
                val tv = h.itemView as TextView
                val name = c.optString("name").ifBlank { "未命名" }
                val role = when (c.optString("myRole")) {
                    "agent" -> " 👑代理"; "admin" -> " 🛡管理员"; else -> ""
                }
                val st = c.optString("myStatus")
                val status = if (st == "active") "  ✅已加入" else "  ➕未加入"
                // The -1.0 default fails the d >= 0 check. The distance shows only when the key is
                // present, non-null and non-negative; 3.6 rounds to 4 and gives "  ·  4km".
                val d = c.optDouble("distanceKm", -1.0)
                val dist = if (c.has("distanceKm") && !c.isNull("distanceKm") && d >= 0)
                    "  ·  ${Math.round(d)}km" else ""
                tv.text = "🏙️ $name$role$status$dist"
                // The raw myStatus goes to the tap handler, so the action matches the label drawn
                // above.
                tv.setOnClickListener { onCityTap(c, st) }
            }
        }
    }

    fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    fun onCityTap(c: JSONObject, myStatus: String) {
        val id = c.optString("id")
        val name = c.optString("name").ifBlank { "城市" }
        // Any status other than exactly "active", including a missing one, leads to the join
        // dialog.
        if (myStatus == "active") openCity(id, name) else joinDialog(id, name)
    }

    fun openCity(cityId: String, name: String) {
        startActivity(Intent(this, MCityActivity::class.java).apply {
            putExtra("cityId", cityId); putExtra("cityName", name)
        })
    }

    private fun joinDialog(cityId: String, name: String) {
        val input = EditText(this).apply { hint = "输入邀请码" }
        AlertDialog.Builder(this)
            .setTitle("加入 $name")
            .setMessage("请输入好友分享的邀请码")
            .setView(input)
            .setPositiveButton("进入") { _, _ ->
                val code = input.text.toString().trim()
                // A blank code is rejected before any request is made.
                if (code.isEmpty()) { toast("请输入邀请码"); return@setPositiveButton }
                scope.launch {
                    val j = runCatching { withContext(Dispatchers.IO) { ImApi.cityApplyV2(token(), cityId, code) } }.getOrNull()
                    val err = j?.optString("error") ?: ""
                    // Only data.active being true counts as joined; a null response or a missing
                    // field falls to the error toast.
                    val active = j?.optJSONObject("data")?.optBoolean("active") == true
                    if (active) { toast("已加入 $name"); openCity(cityId, name) }
                    else {
                        // Server errors that mention the invite code are shown as one fixed
                        // message, a blank error as a generic failure, and anything else as the
                        // server's text.
                        toast(when {
                            err.contains("邀请码") -> "邀请码无效"
                            err.isBlank() -> "加入失败"
                            else -> err
                        })
                    }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
