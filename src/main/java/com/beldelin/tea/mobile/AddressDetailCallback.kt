/*
 * Last step of the region chain: after a district is picked, a dialog asks for extra address text,
 * and Save launches verifyAndSaveRegion with the joined address.
 */
package com.beldelin.tea.mobile

import android.app.AlertDialog
import android.widget.EditText
import kotlinx.coroutines.launch

class AddressDetailCallback(private val activity: MSettingsActivity, private val pName: String, private val cName: String): (String, String) -> Unit {
    override fun invoke(dCode: String, dName: String) {
        val edt = EditText(activity); edt.hint = "具体地址(街道/门牌)"
        AlertDialog.Builder(activity).setTitle("具体地址").setView(edt)
            .setPositiveButton("保存") { _, _ ->
                val detail = edt.text.toString().trim()
                // Parts are space-joined, e.g. province A, city B, district C gives "A B C"; a
                // non-blank detail D makes "A B C D".
                val full = "$pName $cName $dName" + (if (detail.isNotBlank()) " $detail" else "")
                activity.scope.launch { verifyAndSaveRegion(activity, full) }
            }
            .setNegativeButton("取消", null).show()
    }
}
