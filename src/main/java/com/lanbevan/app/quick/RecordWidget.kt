package com.lanbevan.app.quick

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.lanbevan.app.R
import com.lanbevan.app.rec.RecorderState
import com.lanbevan.app.rec.RecorderState.Status

/** 桌面录音小部件：空闲时点一下起录，录音时显示计时、点一下回录音页。 */
class RecordWidget : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        mgr.updateAppWidget(ids, views(ctx))
    }

    companion object {
        /** 刷新桌面上所有本小部件。 */
        fun update(ctx: Context, mgr: AppWidgetManager) {
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, RecordWidget::class.java))
            if (ids.isNotEmpty()) mgr.updateAppWidget(ids, views(ctx))
        }

        private fun views(ctx: Context): RemoteViews {
            val s = RecorderState.current
            return RemoteViews(ctx.packageName, R.layout.widget_record).apply {
                setOnClickPendingIntent(R.id.w_root, QuickNotify.open(ctx, 4002))
                setInt(R.id.w_root, "setBackgroundResource",
                    if (s.active) R.drawable.bg_widget_rec else R.drawable.bg_widget_idle)
                setTextViewText(R.id.w_title, QuickNotify.title(s.status))
                setTextViewText(R.id.w_sub, if (s.active) "点一下回到录音页" else "点一下就开始录")
                setViewVisibility(R.id.w_timer, if (s.active) View.VISIBLE else View.GONE)
                setChronometer(R.id.w_timer, SystemClock.elapsedRealtime() - s.elapsedMs, null,
                    s.status == Status.RECORDING)
            }
        }
    }
}
