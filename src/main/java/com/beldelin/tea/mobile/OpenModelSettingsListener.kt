/*
 * Handles a dialog button click by starting MLlmActivity from the held activity, whichever button
 * or dialog triggered it.
 */
package com.beldelin.tea.mobile

import android.content.DialogInterface
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

class OpenModelSettingsListener(manager: LlmConfigManager, activity: AppCompatActivity) : DialogInterface.OnClickListener {

    private val manager: LlmConfigManager = manager
    private val activity: AppCompatActivity = activity

    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.startActivity(Intent(activity, MLlmActivity::class.java))
    }
}
