/*
 * Click handler that opens AdCreateActivity from the HomeActivity it holds, starting a new screen
 * on each tap.
 */
package com.beldelin.tea.mobile

import android.content.Intent
import android.view.View

/**
 * 点击监听：跳转到 AdCreateActivity
 */
class AdCreateClickListener(
    private val activity: HomeActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivity(
            Intent(activity, AdCreateActivity::class.java)
        )
    }
}
