/*
 * Draws a row of 48 rounded level bars that scrolls left as samples arrive. push() clamps each
 * sample into a ring buffer and advances head, and onDraw() reads from head onward so the oldest
 * sample sits leftmost and the newest rightmost. The bars are drawn in the recording colour while
 * live is set and in the idle colour otherwise.
 */
package com.lanbevan.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.lanbevan.app.R

import kotlin.math.max

/**
 * 电平条：环形缓冲，从最旧画到最新，随新值左移滚动。
 */
class LevelMeterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * This is a ring buffer in which head always marks the oldest slot, which the next push
     * overwrites.
     */
    private val bars = FloatArray(48)
    private var head = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val colorLive = ContextCompat.getColor(context, R.color.rec)
    private val colorIdle = ContextCompat.getColor(context, R.color.line)
    var live = false
        set(v) { field = v; invalidate() }

    fun push(level: Float) {
        bars[head] = level.coerceIn(0f, 1f)
        head = (head + 1) % bars.size
        invalidate()
    }

    fun clear() {
        bars.fill(0f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val n = bars.size
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0 || h <= 0) return
        val unit = w / n
        val barW = unit * 0.55f
        val radius = barW / 2f
        paint.color = if (live) colorLive else colorIdle
        for (i in 0 until n) {
            // For example, with head at 47, i=0 reads slot 47 and i=1 wraps around to slot 0.
            val v = bars[(head + i) % n]
            // A zero level still draws a bar as tall as it is wide, so silence shows as a row of
            // dots.
            val bh = max(barW, v * h)
            val l = i * unit + (unit - barW) / 2f
            val t = (h - bh) / 2f
            canvas.drawRoundRect(l, t, l + barW, t + bh, radius, radius, paint)
        }
    }
}
