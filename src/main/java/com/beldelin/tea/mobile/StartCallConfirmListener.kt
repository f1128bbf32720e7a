package com.beldelin.tea.mobile

import android.content.DialogInterface

/** Starts the call, video or voice, once the confirm dialog is accepted. */
class StartCallConfirmListener(val activity: MessageActivity, val videoFlag: Boolean) :
    DialogInterface.OnClickListener {
    /**
     * The dialog and button index are ignored, so any click starts the call.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.startCallNow(videoFlag)
    }
}
