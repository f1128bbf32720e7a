/*
 * Opens the farm screen when clicked by starting FarmActivity from the held home activity,
 * whichever view was tapped.
 */
package com.beldelin.tea.mobile

import android.content.Intent
import android.view.View

import com.beldelin.tea.mobile.farm.FarmActivity

class MHomeFarmClick(private val activity: HomeActivity) : View.OnClickListener {

    @Override
    override fun onClick(view: View) {
        this.activity.startActivity(Intent(this.activity, FarmActivity::class.java))
    }
}
