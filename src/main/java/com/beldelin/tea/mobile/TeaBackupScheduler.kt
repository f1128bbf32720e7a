package com.beldelin.tea.mobile

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 定时增量备份：向 JobScheduler 登记每 6 小时一次的 TeaBackupJob（已登记则不重复）。
 */
object TeaBackupScheduler {
    private const val JOB_ID = 7011
    private const val INTERVAL_MS = 6 * 60 * 60 * 1000L

    fun schedule(ctx: Context) {
        val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        if (js.getPendingJob(JOB_ID) != null) return
        js.schedule(JobInfo.Builder(JOB_ID, ComponentName(ctx, TeaBackupJob::class.java))
            .setPeriodic(INTERVAL_MS).build())
    }
}

/** 用本地助记词的 seed 跑一次 TeaBackup.backupIncremental；无助记词则跳过。 */
class TeaBackupJob : JobService() {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onStartJob(params: JobParameters?): Boolean {
        scope.launch {
            runCatching {
                val mn = LocalIdentity.loadMnemonic(this@TeaBackupJob)
                if (mn.isNotBlank()) TeaBackup.backupIncremental(this@TeaBackupJob, Bip39.mnemonicToSeed(mn, ""))
            }
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean = true

    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
