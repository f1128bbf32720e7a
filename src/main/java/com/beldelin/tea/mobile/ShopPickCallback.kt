/*
 * Stores each chosen string in a shared Ref and shows it on the button.
 */
package com.beldelin.tea.mobile

import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

internal class ShopPickCallback(private val refShop: Ref.ObjectRef<String>, private val btnApply: MaterialButton) : (String) -> Unit {
    /**
     * The label shows at most 20 characters.
     */
    override fun invoke(s: String) { refShop.element = s; btnApply.text = "已插入：${s.take(20)}" }
}
