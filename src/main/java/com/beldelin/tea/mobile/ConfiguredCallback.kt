/*
 * Wraps a Runnable and runs it unchanged when run.
 */
package com.beldelin.tea.mobile

class ConfiguredCallback(onConfigured: Runnable) : Runnable {

    private val onConfigured: Runnable = onConfigured

    override fun run() {
        onConfigured.run()
    }
}
