/*
 * Opens system settings screens for this app and reports battery-exemption and notification state.
 * Each launch goes through tryStart, which returns false on any exception. requestIgnoreBattery
 * and openNotificationSettings use that result to fall back to broader screens, with the app
 * details page as the last step.
 */
package com.lanbevan.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * 深链到系统电池优化页 / 应用设置页 / 通知设置页。
 */
object SystemSettings {

    /** 本应用是否已被系统电池优化排除 */
    fun ignoringBattery(ctx: Context): Boolean {
        val pm = ctx.getSystemService(PowerManager::class.java)
        // A missing PowerManager is reported as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /** 直接弹「忽略电池优化」系统对话框 */
    fun requestIgnoreBattery(ctx: Context) {
        val pkg = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${ctx.packageName}")
        )
        // The order is the per-app dialog, then the optimization list, then app details.
        if (!tryStart(ctx, pkg)) {
            // 退路：落到电池优化列表总页，再不行就打开应用设置页
            if (!tryStart(ctx, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
                openAppDetails(ctx)
            }
        }
    }

    /** 打开本应用的系统设置页 */
    fun openAppDetails(ctx: Context) {
        tryStart(
            ctx,
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${ctx.packageName}")
            )
        )
    }

    /** 系统通知页，打不开时退到应用设置页 */
    fun openNotificationSettings(ctx: Context) {
        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
        // The package extra tells the notification screen which app to show.
        if (!tryStart(ctx, i)) openAppDetails(ctx)
    }

    /** 通知总开关是否已开 */
    fun notificationsAllowed(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    private fun tryStart(ctx: Context, i: Intent): Boolean = try {
        // NEW_TASK lets callers pass a non-Activity context.
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
    } catch (_: Exception) { false }
}
