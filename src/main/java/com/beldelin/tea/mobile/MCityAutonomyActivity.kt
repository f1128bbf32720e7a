/*
 * Hosts the community self-governance screen for one city, with four tabs: election, admin removal
 * votes, dissolution vote, and invite code plus partners. onCreate checks the stored token and the
 * cityId extra, wires every button, and starts a coroutine scope on the main dispatcher. loadAll
 * then fills all four sections from ImApi, both at start and on a repeating timer. Each action
 * sends one ImApi request, shows a toast or updates text, and reloads the affected section. A
 * failed or null response only stops the loader or action that made it.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.beldelin.tea.mobile.fix.R
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * 社区自治：选举 / 罢免 / 解散 / 邀请码。
 */
class MCityAutonomyActivity : AppCompatActivity() {

    /**
     * Session token read in onCreate; the screen closes if it is blank.
     */
    internal lateinit var token: String
    /**
     * City that every ImApi call targets, taken from the "cityId" intent extra.
     */
    internal var cityId = ""
    /**
     * Key of the selected tab; switchTab sets it to "elec", "remove", "close" or "invite".
     */
    private var tab = "elec"
    /**
     * Set by loadClose from the server's "isAgent" flag and used when no open vote exists.
     */
    private var dissolveAgent = false

    /**
     * Created in onCreate and cancelled in onDestroy; every request and refresh runs in it.
     */
    private lateinit var scope: CoroutineScope

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mcity_autonomy)
        // SupervisorJob keeps one failed child, such as a request, from cancelling the refresh
        // loop and the other jobs.
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
        token = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE).getString("***", "") ?: ""
        cityId = intent.getStringExtra("cityId") ?: ""
        // Returning here skips the listener setup and the first load for an activity that is
        // finishing.
        if (token.isBlank() || cityId.isBlank()) { toast("参数无效"); finish(); return }

        findViewById<AppCompatButton>(R.id.acaBtnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.acaTabElec).setOnClickListener { switchTab("elec") }
        findViewById<View>(R.id.acaTabRemove).setOnClickListener { switchTab("remove") }
        findViewById<View>(R.id.acaTabClose).setOnClickListener { switchTab("close") }
        findViewById<View>(R.id.acaTabInvite).setOnClickListener { switchTab("invite") }

        findViewById<View>(R.id.acaBtnApply).setOnClickListener { elecAction("apply") }
        findViewById<View>(R.id.acaBtnSupport).setOnClickListener { elecAction("support") }
        findViewById<View>(R.id.acaBtnVote).setOnClickListener { elecAction("vote") }

        findViewById<View>(R.id.acaBtnStartRm).setOnClickListener { startRemove() }

        findViewById<View>(R.id.acaBtnPropose).setOnClickListener { proposeDissolve() }
        findViewById<View>(R.id.acaBtnYes).setOnClickListener { doDissolveVote("yes") }
        findViewById<View>(R.id.acaBtnNo).setOnClickListener { doDissolveVote("no") }
        findViewById<View>(R.id.acaBtnCancel).setOnClickListener { cancelDissolve() }

        findViewById<View>(R.id.acaBtnGenInvite).setOnClickListener { genInvite() }

        // First load of all sections; the loop below keeps them refreshed until onDestroy cancels
        // the scope.
        scope.launch { loadAll() }
        // Periodic refresh every 15 seconds while the scope is active
        scope.launch { while (isActive) { delay(15_000); runCatching { loadAll() } } }
    }

    /**
     * Shows only the view matching t and colours its tab label. The other three labels get the
     * second colour.
     */
    private fun switchTab(t: String) {
        tab = t
        findViewById<View>(R.id.acaViewElec).visibility = if (t == "elec") View.VISIBLE else View.GONE
        findViewById<View>(R.id.acaViewRemove).visibility = if (t == "remove") View.VISIBLE else View.GONE
        findViewById<View>(R.id.acaViewClose).visibility = if (t == "close") View.VISIBLE else View.GONE
        findViewById<View>(R.id.acaViewInvite).visibility = if (t == "invite") View.VISIBLE else View.GONE
        mapOf("elec" to R.id.acaTabElec, "remove" to R.id.acaTabRemove, "close" to R.id.acaTabClose, "invite" to R.id.acaTabInvite)
            .forEach { (k, id) -> findViewById<TextView>(id).setTextColor(if (k == t) 0xFF6366F1.toInt() else 0xFF8A93A3.toInt()) }
        // Reloads all four sections, not just the visible one.
        scope.launch { runCatching { loadAll() } }
    }

    /**
     * Runs the loaders in sequence. Each catches its own request failure and returns, so one
     * failing endpoint does not stop the rest.
     */
    private suspend fun loadAll() { loadElec(); loadVotes(); loadClose(); loadPartners() }

    internal suspend fun loadElec() {
        val obj = runCatching { ImApi.elecStatus(token, cityId) }.getOrNull() ?: return
        // Accepts the election either under "data" or at the top level. A missing election becomes
        // an empty object, which gives the "无进行中选举" text and 0 candidates.
        val election = (obj.optJSONObject("data") ?: obj).optJSONObject("election") ?: JSONObject()
        val status = election.optString("status")
        val candidates = election.optJSONArray("candidates") ?: JSONArray()
        val sb = StringBuilder()
        sb.append("选举状态：").append(if (status.isBlank()) "无进行中选举" else status).append("\n")
        sb.append("参选人数：").append(candidates.length()).append("\n")
        for (i in 0 until candidates.length()) {
            val c = candidates.optJSONObject(i)
            // A candidate {name:"A", supportCount:3, votes:5} renders as " A 支持3/票5".
            sb.append(" ").append(c.optString("name")).append(" 支持").append(c.optInt("supportCount"))
                .append("/票").append(c.optInt("votes")).append("\n")
        }
        runOnUiThread { findViewById<TextView>(R.id.acaElecStatus).text = sb.toString().trim() }
    }

    /**
     * Runs elecActionRequest with "apply", "support" or "vote" inside the screen scope.
     */
    private fun elecAction(action: String) = scope.launch { elecActionRequest(action) }

    private fun startRemove() {
        val uid = findViewById<EditText>(R.id.acaRmUid).text.toString().trim()
        if (uid.isBlank()) { toast("请输入管理员UID"); return }
        scope.launch {
            val r = runCatching { ImApi.removeAdmin(token, cityId, uid) }.getOrNull()
            // A null response or one without "error" falls back to the fixed failure text.
            if (r?.optBoolean("success", false) == true) { toast("已发起罢免"); loadVotes() }
            else toast(r?.optString("error", "罢免发起失败") ?: "罢免发起失败")
        }
    }

    private suspend fun loadVotes() {
        val r = runCatching { ImApi.detailVotes(token, cityId) }.getOrNull() ?: return
        // Reads "votes" under "data" first, then at the top level, else uses an empty list.
        val arr = r.optJSONObject("data")?.optJSONArray("votes") ?: r.optJSONArray("votes") ?: JSONArray()
        val sb = StringBuilder()
        val links = mutableListOf<Pair<Int, String>>()
        if (arr.length() == 0) sb.append("暂无罢免投票")
        for (i in 0 until arr.length()) {
            val v = arr.optJSONObject(i)
            // Shows targetUid, falling back to target_name, cut to 8 characters.
            val target = v.optString("targetUid", v.optString("target_name", ""))
            sb.append("▪ 罢免 ").append(target.take(8)).append(" · ").append(v.optString("status"))
                .append(" · 赞成").append(v.optInt("yesCount")).append("/").append(v.optInt("requiredCount"))
                .append("\n   ")
            // Records the offset before the label "[点此投赞成票]". That label is 8 characters, so the
            // span at..at+8 covers it exactly.
            links.add(sb.length to v.optString("id"))
            sb.append("[点此投赞成票]\n")
        }
        // Each vote's own link casts the yes ballot on that vote.
        val sp = SpannableString(sb.toString().trim())
        for ((at, vid) in links) sp.setSpan(object : ClickableSpan() { override fun onClick(w: View) { ballotYes(vid) } }, at, at + 8, 0)
        runOnUiThread {
            findViewById<TextView>(R.id.acaVotesList).text = sp
            // LinkMovementMethod is what makes the ClickableSpans respond to taps.
            findViewById<TextView>(R.id.acaVotesList).movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Always votes "yes" on the given vote.
     */
    private fun ballotYes(vid: String) = scope.launch {
        // Takes the vote id, not the city, so each link acts on its own vote.
        val b = runCatching { ImApi.ballot(token, vid, "yes") }.getOrNull()
        // On success, reloads the vote list so counts reflect the new ballot.
        if (b?.optBoolean("success", false) == true) { toast("已投赞成票"); loadVotes() }
        else toast(b?.optString("error", "投票失败") ?: "投票失败")
    }

    private fun proposeDissolve() {
        // The request is sent only after the user confirms in this dialog.
        AlertDialog.Builder(this)
            .setMessage("确认发起解散该城市社区投票？投票期15天，支持解散票数超过不支持则第二天自动解散该城市社区及总群。")
            .setPositiveButton("发起投票") { _, _ -> scope.launch { proposeDissolveRequest() } }
            .setNegativeButton("取消", null).show()
    }

    private fun doDissolveVote(option: String) {
        // Any option other than "yes" gets the "不支持解散" label, but the option is passed on
        // unchanged.
        val name = if (option == "yes") "支持解散" else "不支持解散"
        AlertDialog.Builder(this).setMessage("确认选择【$name】?")
            .setPositiveButton("确认") { _, _ -> scope.launch { doDissolveVoteRequest(option) } }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Confirmation dialog; the request runs only on the positive button.
     */
    private fun cancelDissolve() {
        AlertDialog.Builder(this)
            .setMessage("确认取消你已发起的解散投票？取消后所有票数作废。")
            .setPositiveButton("取消发起") { _, _ -> scope.launch { cancelDissolveRequest() } }
            .setNegativeButton("返回", null).show()
    }

    internal suspend fun loadClose() {
        val r = runCatching { ImApi.dissolveStatus(token, cityId) }.getOrNull() ?: return
        // Without a "data" object, the buttons and texts keep their previous state.
        val data = r.optJSONObject("data") ?: return
        // Updated before the views so the no-vote branch below uses the current value.
        dissolveAgent = data.optBoolean("isAgent", false)
        val vote = data.optJSONObject("vote")
        val st = findViewById<TextView>(R.id.acaCloseStatus)
        val btnPropose = findViewById<View>(R.id.acaBtnPropose)
        val btnYes = findViewById<View>(R.id.acaBtnYes)
        val btnNo = findViewById<View>(R.id.acaBtnNo)
        val btnCancel = findViewById<View>(R.id.acaBtnCancel)
        val detail = findViewById<TextView>(R.id.acaVoteDetail)

        if (vote != null && vote.optString("status") == "open") {
            btnPropose.visibility = View.GONE
            val my = vote.optString("myOption")
            val myInit = vote.optBoolean("myInitiator", false)
            // Only the initiator sees cancel. The yes and no buttons show only while myOption is
            // blank, that is, before this user votes.
            btnCancel.visibility = if (myInit) View.VISIBLE else View.GONE
            btnYes.visibility = if (my.isBlank()) View.VISIBLE else View.GONE
            btnNo.visibility = if (my.isBlank()) View.VISIBLE else View.GONE
            // With yes=3, no=2 and totalMembers=10, the status shows "参与 5/10 人".
            val yes = vote.optInt("yes"); val no = vote.optInt("no"); val total = vote.optInt("totalMembers")
            val endsAt = vote.optString("endsAt")
            val endDate = runCatching {
                // Parses ISO-8601 with milliseconds and offset into "MM-dd HH:mm". If parsing
                // fails, the first 10 characters of endsAt are shown instead.
                val d = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(endsAt)
                SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(d)
            }.getOrElse { endsAt.take(10) }
            st.text = "🕊️ 解散投票进行中\n" +
                "支持  $yes  ·  不支持  $no\n" +
                "参与 ${yes + no}/${total} 人 · 截止 $endDate\n" +
                (if (my.isBlank()) "请选择你的投票" else "✅ 你已投票（${if (my == "yes") "支持解散" else "不支持解散"}）")
            detail.text = "到期后，若支持票数 > 不支持票数且>0，该城市社区将于次日自动解散，城市总群随即解散。"
        } else {
            // With no open vote, only the agent sees the propose button; all voting buttons are
            // hidden.
            btnPropose.visibility = if (dissolveAgent) View.VISIBLE else View.GONE
            btnYes.visibility = View.GONE; btnNo.visibility = View.GONE; btnCancel.visibility = View.GONE
            st.text = if (dissolveAgent) "👑 你是创始人，可发起解散该城市社区的投票\n不支持直接解散，需全体社区成员投票通过后次日在总群同步解散。" else "当前无进行中的解散投票。"
            detail.text = ""
        }
    }

    private fun genInvite() = scope.launch {
        val r = runCatching { ImApi.inviteCode(token, cityId) }.getOrNull()
        // A missing response or "data" object yields a blank code, which leads to the error toast.
        val code = (r?.optJSONObject("data") ?: JSONObject()).optString("code")
        if (code.isNotBlank()) runOnUiThread { findViewById<TextView>(R.id.acaInviteCode).text = code }
        else toast(r?.optString("error", "生成失败") ?: "生成失败")
    }

    private suspend fun loadPartners() {
        val r = runCatching { ImApi.partners(token, cityId) }.getOrNull() ?: return
        // Falls back to the top-level object when "data" is absent.
        val data = r.optJSONObject("data") ?: r
        val l1 = data.optString("level1", ""); val l2 = data.optString("level2", "")
        runOnUiThread {
            // Builds the text with parentheses and then swaps them for brackets, so l1="A" and
            // l2="B" give "伙伴：一级[A] / 二级[B]".
            findViewById<TextView>(R.id.acaPartners).text =
                "伙伴：一级(${l1}) / 二级(${l2})".replace("(${l1})","[${l1}]").replace("(${l2})","[${l2}]")
        }
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    /**
     * Short toast on this activity; callable from the main-dispatcher coroutines in this class.
     */
    internal fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Cancelling the scope ends the refresh loop and any requests still in flight.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
