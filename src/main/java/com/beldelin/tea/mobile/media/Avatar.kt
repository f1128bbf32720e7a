/*
 * Gives a TextView a deterministic avatar: the seed picks one gradient pair from palette for a
 * rounded background and one emoji for the text, so the same seed always gives the same avatar.
 * Both picks go through idx, and a suffix on the emoji seed lets the two picks vary separately.
 */
package com.beldelin.tea.mobile.media

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.TextView

import kotlin.jvm.JvmStatic

object Avatar {
    private val palette = arrayOf(
        intArrayOf(0xFFEF5350.toInt(), 0xFFB71C1C.toInt()),
        intArrayOf(0xFFAB47BC.toInt(), 0xFF6A1B9A.toInt()),
        intArrayOf(0xFF5C6BC0.toInt(), 0xFF283593.toInt()),
        intArrayOf(0xFF29B6F6.toInt(), 0xFF01579B.toInt()),
        intArrayOf(0xFF26A69A.toInt(), 0xFF004D40.toInt()),
        intArrayOf(0xFF66BB6A.toInt(), 0xFF1B5E20.toInt()),
        intArrayOf(0xFFD4E157.toInt(), 0xFF827717.toInt()),
        intArrayOf(0xFFFFCA28.toInt(), 0xFFE65100.toInt()),
        intArrayOf(0xFFFF7043.toInt(), 0xFFBF360C.toInt()),
        intArrayOf(0xFFEC407A.toInt(), 0xFF880E4F.toInt()),
        intArrayOf(0xFF8D6E63.toInt(), 0xFF3E2723.toInt()),
        intArrayOf(0xFF78909C.toInt(), 0xFF263238.toInt())
    )

    private val emojis = arrayOf(
        "🐱","🐶","🦊","🐼","🐨","🦁","🐯","🦄","🐸","🐵","🐰","🐷",
        "🌟","🍀","🌸","🎈","🍎","⚽","🎵","🚀","☕","🐳","🦉","🐢"
    )

    /**
     * Maps a string to 0..mod-1 by its hash; a hash of -7 with mod 12 gives 7. Int.MIN_VALUE maps
     * to 0 because its absolute value stays negative.
     */
    private fun idx(s: String, mod: Int): Int {
        val h = s.hashCode()
        return (if (h == Int.MIN_VALUE) 0 else Math.abs(h)) % mod
    }

    @JvmStatic
    fun style(v: TextView?, seed: String?) {
        if (v == null) return
        // Null and empty seeds share one fallback seed, so they all get the same avatar.
        val s = if (seed.isNullOrEmpty()) "beldelin" else seed
        try {
            val c = palette[idx(s, palette.size)]
            val d = GradientDrawable(GradientDrawable.Orientation.TL_BR, c)
            d.shape = GradientDrawable.RECTANGLE
            d.cornerRadius = 6f * v.resources.displayMetrics.density
            v.background = d
            v.setTextColor(Color.WHITE)
            val emoji = emojis[idx("$s#e", emojis.size)]
            v.text = emoji
            v.textSize = 26f
            v.setPadding(0, 0, 0, 0)
        } catch (t: Throwable) { Unit }
    }
}
