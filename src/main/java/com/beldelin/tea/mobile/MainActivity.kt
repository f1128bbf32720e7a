/*
 * Reads the saved login state from the app's private preferences and picks what to show. A
 * non-blank stored token shows the user name and reveals the chat button. Otherwise the screen
 * reads as logged out and the chat button is hidden. The login button always opens the login
 * screen.
 */
package com.beldelin.tea.mobile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.beldelin.tea.mobile.fix.R

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val sp = getSharedPreferences("beldelin_tea_pref", MODE_PRIVATE)
        // A missing key and a null value both become an empty string, so the isNotBlank check
        // below treats them as logged out.
        val token = sp.getString("***", "") ?: ""
        val user = sp.getString("auth_user", "") ?: ""
        val status = findViewById<TextView>(R.id.tvStatus)
        val btnGo = findViewById<AppCompatButton>(R.id.btnGoLogin)
        val btnChat = findViewById<AppCompatButton>(R.id.btnGoChat)
        if (token.isNotBlank()) {
            status.text = "已登录：${user}\n（native token 已保存）"
            btnChat.visibility = View.VISIBLE
        } else {
            status.text = "未登录"
            btnChat.visibility = View.GONE
        }
        btnGo.setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }
        btnChat.setOnClickListener { startActivity(Intent(this, ChatsActivity::class.java)) }
    }
}
