package com.beldelin.tea.mobile.farm

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * The farm screen that HomeActivity's farm button opens (MHomeFarmClick). The farm game itself is
 * not in this code, so the screen only shows its title.
 */
class FarmActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "🌱 农场"; textSize = 20f; gravity = Gravity.CENTER })
    }
}
