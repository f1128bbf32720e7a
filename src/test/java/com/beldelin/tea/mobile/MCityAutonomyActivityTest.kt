/*
 * Drives MCityAutonomyActivity under Robolectric for city "c1" through its election, removal-vote,
 * dissolution, invite and partner screens. It checks rendered text, toasts and the JSON bodies
 * posted to the backend. Each test first sets Backend replies for the endpoints the page reads,
 * then opens the page through open(). It waits with until before acting, because the page fills
 * its views from those replies. Actions are button clicks, confirmations via
 * press(BUTTON_POSITIVE) and pickItem, each followed by a toast check and a sent(...) check on the
 * posted body. CityKit.start runs before every test.
 */
package com.beldelin.tea.mobile

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.Backend
import com.beldelin.tea.mobile.CityKit.pickItem
import com.beldelin.tea.mobile.CityKit.press
import com.beldelin.tea.mobile.CityKit.sent
import com.beldelin.tea.mobile.CityKit.toast
import com.beldelin.tea.mobile.CityKit.until
import com.beldelin.tea.mobile.fix.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MCityAutonomyActivityTest {
    @Before fun setUp() = CityKit.start()

    /**
     * The "cityId" extra "c1" is the value the election and dissolution tests later expect back as
     * the cityId field of posted bodies.
     */
    private fun open(): MCityAutonomyActivity = Robolectric.buildActivity(MCityAutonomyActivity::class.java,
        Intent(CityKit.app, MCityAutonomyActivity::class.java).putExtra("cityId", "c1")).setup().get()

    /**
     * Returns the view text as a String so wait conditions can use endsWith, contains or equality.
     */
    private fun text(a: MCityAutonomyActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun electionApplySupportAndVoteOnPickedCandidate() {
        // Candidate u3 sits at index 1, which pickItem(1) chooses later, so its uid must come back
        // as candidateUid. The status text is expected to end with u3's line, built from
        // supportCount 0 and votes 5.
        Backend.on("GET", "/api/city/election/status", """{"data":{"election":{"status":"voting","candidates":[
            {"uid":"u2","name":"小王","supportCount":1,"votes":2},{"uid":"u3","name":"小李","supportCount":0,"votes":5}]}}}""")
        val a = open()
        until("status") { text(a, R.id.acaElecStatus).endsWith("小李 支持0/票5") }
        Backend.on("POST", "/api/city/election/apply", """{"success":true}""")
        a.findViewById<View>(R.id.acaBtnApply).performClick()
        toast("apply 成功")
        // Applying names no one else, so the apply body must not carry a candidateUid.
        assertFalse(sent("POST", "/api/city/election/apply").has("candidateUid"))
        // Support and vote share one flow: click the button, wait for the candidate picker, pick
        // the second row, check the toast, then check the body.
        for (action in listOf("support", "vote")) {
            Backend.on("POST", "/api/city/election/$action", """{"success":true}""")
            // takeIf yields acaBtnSupport only when action is "support"; otherwise it is null, so
            // the elvis operator falls back to acaBtnVote.
            a.findViewById<View>(R.id.acaBtnSupport.takeIf { action == "support" } ?: R.id.acaBtnVote).performClick()
            until("candidate picker") { CityKit.dialog().isShowing }
            pickItem(1)
            toast("$action 成功")
            val b = sent("POST", "/api/city/election/$action")
            assertEquals("u3", b.getString("candidateUid")); assertEquals("c1", b.getString("cityId"))
        }
    }

    @Test
    fun startRemovalAndVoteOnTheTappedVote() {
        // There are two open votes, so the list is expected to hold one ClickableSpan per vote, in
        // reply order.
        Backend.on("GET", "/api/city/votes", """{"data":{"votes":[{"id":"v1","targetUid":"u9","status":"open","yesCount":1,"requiredCount":3},
            {"id":"v2","targetUid":"u8","status":"open","yesCount":0,"requiredCount":3}]}}""")
        val a = open()
        a.findViewById<View>(R.id.acaTabRemove).performClick()
        a.findViewById<EditText>(R.id.acaRmUid).setText("u9")
        Backend.on("POST", "/api/city/vote/remove-admin", """{"success":true}""")
        a.findViewById<View>(R.id.acaBtnStartRm).performClick()
        toast("已发起罢免")
        assertEquals("u9", sent("POST", "/api/city/vote/remove-admin").getString("targetAdminUid"))

        val list = a.findViewById<TextView>(R.id.acaVotesList)
        // Waiting on the u9 prefix makes sure the list was rendered from the votes reply before
        // its spans are read.
        until("votes") { list.text.startsWith("▪ 罢免 u9") }
        // The spans are collected over the whole text: the count of 2 matches the two votes, and
        // links[1] belongs to v2, so the ballot must go to /vote/v2/ballot.
        val links = (list.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        assertEquals(2, links.size)
        Backend.on("POST", "/api/city/vote/v2/ballot", """{"success":true}""")
        // Calling onClick directly stands for a tap on the second link, with the list as the
        // clicked widget.
        links[1].onClick(list)
        toast("已投赞成票")
        assertEquals("yes", sent("POST", "/api/city/vote/v2/ballot").getString("option"))
    }

    @Test
    fun dissolutionProposeVoteAndCancelUseTheOpenVote() {
        // With isAgent true and no vote, the page is expected to show the propose button.
        Backend.on("GET", "/api/city/dissolve/status", """{"data":{"isAgent":true}}""")
        val a = open()
        a.findViewById<View>(R.id.acaTabClose).performClick()
        val propose = a.findViewById<View>(R.id.acaBtnPropose)
        until("propose button") { propose.visibility == View.VISIBLE }
        Backend.on("POST", "/api/city/dissolve/propose", """{"success":true}""")
        // The status reply is replaced before proposing, so the refresh after the propose shows
        // open vote dv1 with yes 1 and no 0. The later vote and cancel must both carry the id dv1.
        Backend.on("GET", "/api/city/dissolve/status", """{"data":{"isAgent":true,"vote":{"id":"dv1","status":"open",
            "myInitiator":true,"yes":1,"no":0,"totalMembers":9,"endsAt":"2025-03-01T08:00:00.000+08:00"}}}""")
        propose.performClick(); press(BUTTON_POSITIVE)
        toast("解散投票已发布到总群")
        assertEquals("c1", sent("POST", "/api/city/dissolve/propose").getString("cityId"))
        until("open vote") { text(a, R.id.acaCloseStatus).contains("支持  1  ·  不支持  0") }

        Backend.on("POST", "/api/city/dissolve/vote", """{"success":true}""")
        // The no button also asks for confirmation, and the body must carry option "no" for the
        // open vote.
        a.findViewById<View>(R.id.acaBtnNo).performClick(); press(BUTTON_POSITIVE)
        toast("已投票")
        val v = sent("POST", "/api/city/dissolve/vote")
        assertEquals("dv1", v.getString("voteId")); assertEquals("no", v.getString("option"))

        Backend.on("POST", "/api/city/dissolve/cancel", """{"success":true}""")
        a.findViewById<View>(R.id.acaBtnCancel).performClick(); press(BUTTON_POSITIVE)
        toast("已取消解散投票")
        assertEquals("dv1", sent("POST", "/api/city/dissolve/cancel").getString("voteId"))
    }

    @Test
    fun inviteCodeAndPartnerLevels() {
        // The levels arrive as strings "3" and "7" and are shown inside brackets in one partners
        // line.
        Backend.on("GET", "/api/city/partners", """{"data":{"level1":"3","level2":"7"}}""")
        Backend.on("GET", "/api/city/invite-code", """{"data":{"code":"HZ2024"}}""")
        val a = open()
        until("partners") { text(a, R.id.acaPartners) == "伙伴：一级[3] / 二级[7]" }
        a.findViewById<View>(R.id.acaTabInvite).performClick()
        // The code is expected only after the generate button is clicked on the invite tab.
        a.findViewById<View>(R.id.acaBtnGenInvite).performClick()
        until("code") { text(a, R.id.acaInviteCode) == "HZ2024" }
    }

    @Test
    fun dissolveVoteWithoutOpenVoteSendsNothing() {
        // Empty data means no vote is open, so the yes button has nothing to vote on.
        Backend.on("GET", "/api/city/dissolve/status", """{"data":{}}""")
        val a = open()
        // Waiting until the status GET is recorded keeps the click from running before the page's
        // first load.
        until("status") { Backend.take("GET", "/api/city/dissolve/status") != null }
        a.findViewById<View>(R.id.acaBtnYes).performClick(); press(BUTTON_POSITIVE)
        toast("当前无可投票项")
        // A null here shows that no vote POST went out at all.
        assertEquals(null, Backend.take("POST", "/api/city/dissolve/vote"))
    }
}
