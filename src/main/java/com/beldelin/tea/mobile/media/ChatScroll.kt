/*
 * Decides whether a chat list should follow new messages, and can jump the list to its last item.
 * shouldAutoScroll hooks a scroll listener onto the view it is given and shares one userUp flag
 * with it: after an upward drag, auto-scroll holds off until the list is back at the bottom. Every
 * RecyclerView call goes through reflection by class name, and failures are swallowed, with
 * shouldAutoScroll then answering true.
 */
package com.beldelin.tea.mobile.media

import android.view.View

import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

import kotlin.jvm.JvmStatic

object ChatScroll {

    /**
     * Set by an upward drag; cleared when the list reaches the bottom or another view is attached.
     */
    @Volatile private var userUp: Boolean = false

    @Volatile private var attached: WeakReference<View>? = null

    @Volatile private var dragging: Boolean = false

    @Volatile private var lastForce: Long = 0L

    @JvmStatic
    fun shouldAutoScroll(v: View?): Boolean {
        if (v == null) return true
        return try {
            ensureListener(v)
            // With userUp set, a list already at the bottom still auto-scrolls.
            if (!userUp) return true

            !v.canScrollVertically(1)
        } catch (t: Throwable) { true }
    }

    @JvmStatic
    fun forceBottom(v: View?) {
        if (v == null) return
        try {
            val rvClz = Class.forName("androidx.recyclerview.widget.RecyclerView")
            val adapter = rvClz.getMethod("getAdapter").invoke(v) ?: return
            val count = adapter.javaClass.getMethod("getItemCount").invoke(adapter) as? Int ?: return
            if (count <= 0) return
            // Posted so the scroll runs later on the UI thread; the target index uses the count
            // read now.
            v.post {
                try {
                    rvClz.getMethod("scrollToPosition", Int::class.javaPrimitiveType).invoke(v, count - 1)
                } catch (t: Throwable) { Unit }
            }
        } catch (t: Throwable) { Unit }
    }

    private fun ensureListener(v: View) {
        // Only one view is tracked; a different view replaces it and resets userUp.
        if (attached?.get() === v) return
        attached = WeakReference(v)
        userUp = false
        try {
            val rvClz = Class.forName("androidx.recyclerview.widget.RecyclerView")
            val listenerClz = Class.forName("androidx.recyclerview.widget.RecyclerView\$OnScrollListener")
            val handler = InvocationHandler { _, method, args ->
                try {
                    when (method.name) {
                        "onScrollStateChanged" -> {
                            val ns = (args?.get(1) as? Int) ?: 0

                            // In RecyclerView's scroll states, 1 is dragging and 0 is idle.
                            dragging = (ns == 1)

                            if (ns == 0 && !v.canScrollVertically(1)) {
                                userUp = false
                                dragging = false
                            }
                        }
                        "onScrolled" -> {
                            // Only finger-driven movement changes userUp; settling or programmatic
                            // scrolls leave dragging false. Negative dy means the content moved
                            // toward the top.
                            if (dragging && args != null && args.size >= 2) {
                                val dy = (args[1] as? Int) ?: 0
                                if (dy < 0) {
                                    userUp = true
                                } else if (dy > 0 && !v.canScrollVertically(1)) {

                                    userUp = false
                                }
                            }
                        }
                    }
                } catch (t: Throwable) { Unit }
                null
            }
            val proxy = Proxy.newProxyInstance(
                listenerClz.classLoader, arrayOf(listenerClz), handler
            )
            rvClz.getMethod("addOnScrollListener", listenerClz).invoke(v, proxy)
        } catch (t: Throwable) { Unit }
    }
}
