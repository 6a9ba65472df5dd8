/*
 * Lets the window draw behind the system bars and pads chosen views so their content clears the
 * bars. Each pad call captures the view's padding at that moment, and its insets listener adds the
 * bar height to that base. Repeated insets passes therefore replace the extra padding instead of
 * stacking it.
 */
package com.lanbevan.app.ui

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** 沉浸式：内容画到系统栏后面，顶栏和底部各自让出系统栏的高度。 */
object Insets {
    fun edgeToEdge(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    }

    fun applyTop(view: View) = pad(view, top = true)

    fun applyBottom(view: View) = pad(view, top = false)

    // The view's own padding is kept and the bar's height added to it.
    private fun pad(view: View, top: Boolean) {
        // Read once; reading v's padding inside the listener would add the bar height again on
        // every insets pass.
        val l = view.paddingLeft; val t = view.paddingTop
        val r = view.paddingRight; val b = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            if (top) v.setPadding(l, t + bars.top, r, b) else v.setPadding(l, t, r, b + bars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }
}
