/*
 * Runs a blocking config load for the given token on whichever thread executes it.
 */
package com.beldelin.tea.mobile

class LlmConfigSyncTask(manager: LlmConfigManager, token: String) : Runnable {

    private val manager: LlmConfigManager = manager
    private val token: String = token

    override fun run() {
        manager.loadConfigSync(token)
    }
}
