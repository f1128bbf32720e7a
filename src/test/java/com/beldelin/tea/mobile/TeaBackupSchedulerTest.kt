/*
 * Checks that TeaBackupScheduler registers a single periodic TeaBackupJob even when called twice.
 * It also checks that running the job backs up a photo from local space into the backup index. The
 * phrase is placed in preferences before the job runs.
 */
package com.beldelin.tea.mobile

import android.app.job.JobScheduler
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TeaBackupSchedulerTest {
    @Test
    fun scheduledJobRunsIncrementalBackup() {
        val ctx = RuntimeEnvironment.getApplication()
        val mn = "abandon ".repeat(11) + "about"
        ctx.getSharedPreferences("beldelin_tea_pref", Context.MODE_PRIVATE).edit().putString("local_mnemonic", mn).commit()
        val photo = File(LocalSpace.dir(ctx, "image"), "p.jpg").apply { writeBytes(ByteArray(64) { 7 }) }

        TeaBackupScheduler.schedule(ctx)
        // The second call must not add another job, so exactly 1 is pending.
        TeaBackupScheduler.schedule(ctx)
        val jobs = ctx.getSystemService(JobScheduler::class.java).allPendingJobs
        assertEquals(1, jobs.size)
        assertTrue(jobs[0].isPeriodic)
        assertEquals(TeaBackupJob::class.java.name, jobs[0].service.className)

        val job = Robolectric.buildService(TeaBackupJob::class.java).create().get()
        // onStartJob is called with null parameters and the job finishes asynchronously, so the
        // loop polls the shadow's finished flag for up to 5000 ms.
        job.onStartJob(null)
        val end = System.currentTimeMillis() + 5000
        while (!shadowOf(job).isJobFinished && System.currentTimeMillis() < end) Thread.sleep(20)
        val index = TeaBackup.listBackedUp(TeaBackup.backupDir(ctx))
        // The index records paths relative to local space, such as image/p.jpg, together with the
        // SHA-256 of the file's bytes.
        assertEquals(listOf("image/p.jpg"), index.map { it.getString("relPath") })
        assertEquals(TeaShard.sha256(photo.readBytes()), index[0].getString("hash"))
    }
}
