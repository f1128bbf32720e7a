/*
 * Opens the music screen when clicked by starting MusicActivity from the held home activity,
 * whichever view was tapped.
 */
package com.beldelin.tea.mobile

import android.content.Intent
import android.view.View

import com.beldelin.tea.mobile.music.MusicActivity

class MHomeMusicClick(private val activity: HomeActivity) : View.OnClickListener {

    @Override
    override fun onClick(view: View) {
        this.activity.startActivity(Intent(this.activity, MusicActivity::class.java))
    }
}
