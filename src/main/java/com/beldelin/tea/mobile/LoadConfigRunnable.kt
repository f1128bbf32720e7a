/*
 * Loads the model config synchronously, then posts to the UI thread either the caller's
 * onConfigured action or the config prompt dialog.
 */
package com.beldelin.tea.mobile

import androidx.appcompat.app.AppCompatActivity

class LoadConfigRunnable(
    private val manager: LlmConfigManager,
    private val activity: AppCompatActivity,
    private val token: String,
    private val onConfigured: Runnable,
    private val modelType: String? = null
) : Runnable {

    override fun run() {
        // This finishes before isConfigured runs, so the check sees the freshly loaded state.
        manager.loadConfigSync(token)
        if (manager.isConfigured(modelType)) {
            activity.runOnUiThread(ConfiguredCallback(onConfigured))
        } else {
            activity.runOnUiThread(ConfigPromptRunnable(manager, activity))
        }
    }
}
