package com.beldelin.tea.mobile.farm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.beldelin.tea.mobile.LoginActivity
import com.beldelin.tea.mobile.QQConfig
import com.beldelin.tea.mobile.databinding.ActivityLoginBinding
import com.tencent.tauth.Tencent

/**
 * 登录页：LoginActivity 的账号密码登录与 QQ 登录，绑定 activity_login 布局。
 */
class AppLoginActivity : LoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        etAccount = b.etAccount
        etPassword = b.etPassword
        btnAccount = b.btnAccountLogin
        btnQq = b.btnQqLogin
        tencent = Tencent.createInstance(QQConfig.APP_ID, applicationContext)
        btnAccount.setOnClickListener(::onAccountButtonClick)
        btnQq.setOnClickListener(::onQqButtonClick)
    }

    companion object {
        fun start(ctx: Context) = ctx.startActivity(Intent(ctx, AppLoginActivity::class.java))
    }
}
