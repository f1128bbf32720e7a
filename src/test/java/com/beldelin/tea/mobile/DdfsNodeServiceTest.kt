/*
 * Runs the node service once with contribution switched on and with stubbed heartbeat, pending and
 * received endpoints. It then checks the order of the requests, which slices were written to disk
 * and which were reported. Of the three pending slices, the two with size 4 are stored and
 * reported. The one with size 20000000000 is neither written nor reported.
 */
package com.beldelin.tea.mobile

import android.content.Context
import backend.Backend
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DdfsNodeServiceTest {
    @Test
    fun heartbeatThenStoresPendingSlicesWithinQuotaAndReportsEach() {
        Backend.start(); Backend.reset()
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit()
            .putString("***", "tok-node").putBoolean("contribute_ddfs", true).commit()
        Backend.on("POST", "/api/tea/ddfs/heartbeat", """{"success":true}""")
        Backend.on("POST", "/api/tea/ddfs/received", """{"success":true}""")
        Backend.on("GET", "/api/tea/ddfs/pending", """{"success":true,"data":{"slices":[
            {"rootHash":"r1","sliceIdx":0,"encrypted":"QUJD","size":4},
            {"rootHash":"r1","sliceIdx":3,"encrypted":"REVG","size":4},
            {"rootHash":"big","sliceIdx":0,"encrypted":"R0hJ","size":20000000000}]}}""")
        val svc = Robolectric.buildService(DdfsNodeService::class.java).create()
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s until two received reports are in. The extra 100 ms afterwards lets
        // any further request arrive, so the exact list below would catch it.
        while (Backend.requests().count { it.path == "/api/tea/ddfs/received" } < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(100)
        svc.destroy()

        val paths = Backend.requests().map { it.method + " " + it.path }
        assertEquals(listOf("POST /api/tea/ddfs/heartbeat", "GET /api/tea/ddfs/pending",
            "POST /api/tea/ddfs/received", "POST /api/tea/ddfs/received"), paths)
        assertEquals("Bearer tok-node", Backend.requests()[1].getHeader("Authorization"))
        // Each report body names a rootHash and a sliceIdx; joined together they give r10 and r13.
        val got = Backend.requests().drop(2).map { JSONObject(it.body.readUtf8()).let { o -> o.getString("rootHash") + o.getInt("sliceIdx") } }
        assertEquals(listOf("r10", "r13"), got)
        val dir = File(ctx.filesDir, "tea_contribute")
        // Each slice is saved as rootHash_sliceIdx.enc and holds the encrypted string exactly as
        // received.
        assertEquals("QUJD", File(dir, "r1_0.enc").readText())
        assertEquals("REVG", File(dir, "r1_3.enc").readText())
        assertFalse(File(dir, "big_0.enc").exists())
    }
}
