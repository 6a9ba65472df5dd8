package com.lanbevan.app

import android.app.Application
import com.lanbevan.app.data.Library
import com.lanbevan.app.quick.QuickNotify
import com.lanbevan.app.rec.RecordService

/** 应用入口：建通知渠道、载入清单。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Notifications.createChannels(this)
        Library.init(this)
        RecordService.finishInterrupted(this)
        QuickNotify.watch(this)
    }
}
