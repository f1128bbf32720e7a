package com.beldelin.tea.mobile

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 定时增量备份：进程内每 6 小时用本地助记词的 seed 跑一次 TeaBackup.backupIncremental。
 * 重复调用 schedule 只保留一个循环。
 */
object TeaBackupScheduler {
    private const val INTERVAL_MS = 6 * 60 * 60 * 1000L
    @Volatile
    private var job: Job? = null

    fun schedule(ctx: Context) {
        if (job?.isActive == true) return
        val app = ctx.applicationContext
        job = CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            while (isActive) {
                runCatching { runOnce(app) }
                delay(INTERVAL_MS)
            }
        }
    }

    /** 无助记词则不备份；返回新备份文件数。 */
    private suspend fun runOnce(ctx: Context): Int {
        val mn = LocalIdentity.loadMnemonic(ctx)
        if (mn.isBlank()) return 0
        return TeaBackup.backupIncremental(ctx, Bip39.mnemonicToSeed(mn, ""))
    }
}
