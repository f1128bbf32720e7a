/*
 * Shows an alert dialog when run; its positive button opens the model settings screen through
 * OpenModelSettingsListener, and its negative button only dismisses it.
 */
package com.beldelin.tea.mobile

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class ConfigPromptRunnable(
    private val manager: LlmConfigManager,
    private val activity: AppCompatActivity
) : Runnable {

    override fun run() {
        // Touches views, so it must run on the UI thread, as LoadConfigRunnable arranges with
        // runOnUiThread.
        AlertDialog.Builder(activity)
            .setTitle("需要模型配置")
            .setMessage("当前未配置可用模型，了列斯褥羹")
            .setPositiveButton("模型设置", OpenModelSettingsListener(manager, activity))
            .setNegativeButton("取消", null)
            .show()
    }
}
