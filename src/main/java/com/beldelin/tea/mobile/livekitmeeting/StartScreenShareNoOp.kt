package com.beldelin.tea.mobile.livekitmeeting

// Stop callback for the screen capture; nothing to do when it ends.
internal object StartScreenShareNoOp : () -> Unit {
    /**
     * Holds no state, so one shared instance serves every capture request.
     */
    override fun invoke() {}
}
