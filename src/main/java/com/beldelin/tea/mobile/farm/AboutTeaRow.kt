package com.beldelin.tea.mobile.farm

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView

/**
 * The settings page's "about" row: the app's name and version, read from its package, added at
 * the end of the page's root layout.
 */
object AboutTeaRow {
    fun attach(activity: Activity) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ViewGroup ?: return
        val pm = activity.packageManager
        val name = activity.applicationInfo.loadLabel(pm)
        val ver = runCatching { pm.getPackageInfo(activity.packageName, 0).versionName }.getOrNull().orEmpty()
        root.addView(TextView(activity).apply { text = "关于 $name  v$ver"; setPadding(32, 24, 32, 24) })
    }
}
