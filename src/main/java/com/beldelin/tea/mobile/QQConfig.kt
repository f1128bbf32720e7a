package com.beldelin.tea.mobile

/** Network and QQ login configuration. */
object QQConfig {
    const val API_BASE = "https://api.example"

    const val APP_ID = "YOUR_QQ_APP_ID"

    /** SharedPreferences keys and file name. */
    const val KEY_TOKEN = "***"
    const val KEY_USER = "auth_user"           // 整个用户对象(JSON)
    /**
     * Changing this name opens a different file, so the saved token and user are no longer found.
     */
    const val PREF = "beldelin_tea_pref"
}
