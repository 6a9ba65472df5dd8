package com.lanbevan.app.quick

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.lanbevan.app.rec.RecorderState

/** 快捷设置磁贴：录音时亮起；点一下起录，录音中点一下回录音页。 */
class RecordTileService : TileService() {
    override fun onStartListening() {
        val s = RecorderState.current
        qsTile.state = if (s.active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        qsTile.label = QuickNotify.title(s.status)
        qsTile.updateTile()
    }

    override fun onClick() {
        // API 34 起只收 PendingIntent；之前用 Intent。两者都会收起下拉栏。
        if (Build.VERSION.SDK_INT >= 34) startActivityAndCollapse(QuickNotify.open(this, 4003))
        else @Suppress("DEPRECATION") startActivityAndCollapse(QuickNotify.openIntent(this))
    }
}
