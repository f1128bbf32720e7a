/*
 * Opens links from chat items on tap. bind stores an item's URL as a view tag and makes sure the
 * enclosing RecyclerView has one item-touch listener, built as a reflective proxy. That listener
 * records where each touch goes down; on a release within touch slop it finds the child under the
 * finger, reads its tag and passes the URL to handle, which sends page-like links to WebLink and
 * others to MsgFileLabel.
 */
package com.beldelin.tea.mobile.media

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewParent

import com.beldelin.tea.mobile.web.WebLink

import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler

import kotlin.jvm.JvmStatic

object ChatTap {
    const val KEY: Int = 0x7F0F9100

    /**
     * The RecyclerView that has the listener; a new list (another chat screen) gets its own.
     */
    @Volatile private var attached: WeakReference<View>? = null

    @JvmStatic
    fun bind(itemView: View?, url: String?) {
        if (itemView == null) return
        // The literal text "null" is rejected as well as null and empty.
        if (url.isNullOrEmpty() || url == "null") return
        try {
            itemView.setTag(KEY, url)
            ensure(itemView)
        } catch (t: Throwable) { Unit }
    }

    private fun findRv(v: View): View? {
        var p: ViewParent? = v.parent
        var depth = 0
        while (p != null && depth < 12) {
            // Matches the exact class name, so a RecyclerView subclass is not found; the walk
            // stops after 12 ancestors.
            if (p.javaClass.name == "androidx.recyclerview.widget.RecyclerView") return p as? View
            p = (p as? View)?.parent
            depth++
        }
        return null
    }

    private fun ensure(v: View) {
        try {
            // If the item is not yet inside a RecyclerView, nothing is attached and the next bind
            // tries again.
            val rv = findRv(v) ?: return
            // attached is set only after the listener is added, so a failed attach is retried on
            // the next bind while one list never gets a second listener.
            if (attached?.get() === rv) return
            val rvClz = Class.forName("androidx.recyclerview.widget.RecyclerView")
            val listenerClz = Class.forName("androidx.recyclerview.widget.RecyclerView\$OnItemTouchListener")
            val slop = ViewConfiguration.get(rv.context).scaledTouchSlop
            // Down position shared across handler calls; a tap counts only if the release stays
            // within slop of it on both axes.
            var downX = 0f
            var downY = 0f
            val handler = InvocationHandler { _, method, args ->
                try {
                    // For both methods args[0] is the RecyclerView and args[1] the MotionEvent.
                    if (method.name == "onInterceptTouchEvent" || method.name == "onTouchEvent") {
                        val ev = args?.get(1) as? MotionEvent
                        if (ev != null && ev.actionMasked == MotionEvent.ACTION_DOWN) {
                            downX = ev.x
                            downY = ev.y
                        }
                        if (ev != null && ev.actionMasked == MotionEvent.ACTION_UP &&
                            Math.abs(ev.x - downX) <= slop && Math.abs(ev.y - downY) <= slop) {

                            val childMethod = rvClz.getMethod(
                                "findChildViewUnder",
                                Float::class.javaPrimitiveType,
                                Float::class.javaPrimitiveType
                            )
                            val child = childMethod.invoke(rv, ev.x, ev.y) as? View
                            val url = child?.getTag(KEY) as? String
                            if (!url.isNullOrEmpty()) {
                                handle(rv.context, url)
                                // From onInterceptTouchEvent, true makes the RecyclerView claim
                                // the event from its children; onTouchEvent returns nothing, so
                                // the value is ignored there.
                                return@InvocationHandler true
                            }
                        }
                    }
                } catch (t: Throwable) { Unit }
                false
            }
            val proxy = java.lang.reflect.Proxy.newProxyInstance(
                listenerClz.classLoader, arrayOf(listenerClz), handler
            )
            val addMethod = rvClz.getMethod("addOnItemTouchListener", listenerClz)
            addMethod.invoke(rv, proxy)
            attached = WeakReference(rv)
        } catch (t: Throwable) { Unit }
    }

    private fun handle(ctx: Context, url: String) {
        val abs = MsgFileLabel.abs(url)
        // Query, fragment and path are dropped, e.g. "a/Report.PDF?x=1#p" gives "Report.PDF".
        // A bare host with no path gives an empty name.
        val noQuery = abs.split("?").first().split("#").first()
        val clean = if (noQuery.contains("://") && !noQuery.substringAfter("://").contains('/')) ""
            else noQuery.substringAfterLast("/")
        // Only the last dot counts: "a.tar.GZ" gives "gz", "README" gives "".
        val ext = clean.substringAfterLast('.', "").lowercase()
        val html = setOf("html", "htm", "php", "jsp", "asp")
        // Page-like or extensionless links go to the browser, everything else is treated as a file
        when {
            html.contains(ext) -> WebLink.open(ctx, abs)
            ext.isEmpty() -> WebLink.open(ctx, abs)
            else -> MsgFileLabel.open(ctx, abs)
        }
    }
}
