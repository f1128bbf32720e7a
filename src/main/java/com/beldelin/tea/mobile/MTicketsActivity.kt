/*
 * Sends the user straight to the farm ticket screen and finishes itself, so this activity never
 * remains on the back stack.
 */
package com.beldelin.tea.mobile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.beldelin.tea.mobile.farm.FarmTicketActivity

class MTicketsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 票据页面交给农场模块处理，本页面直接关闭
        FarmTicketActivity.start(this)
        finish()
    }
}
