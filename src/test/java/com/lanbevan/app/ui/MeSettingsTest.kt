package com.lanbevan.app.ui

import android.Manifest
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaRecorder
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.lanbevan.app.R
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.FragmentMeBinding
import com.lanbevan.app.rec.RecorderState
import com.lanbevan.app.ui.Kit.app
import com.lanbevan.app.ui.Kit.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 13: the Me tab's settings rows, checked by the intents they start and the values they show. */
@RunWith(RobolectricTestRunner::class)
class MeSettingsTest {
    private val pkg = Uri.parse("package:com.lanbevan.app")

    private fun me(): FragmentMeBinding {
        Prefs(app).apply { consented = true; loginSkipped = true }
        return FragmentMeBinding.bind(
            Kit.main(R.id.tab_me).supportFragmentManager.findFragmentByTag("me")!!.requireView())
    }

    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun meTabRowsOpenTheSystemPagesAndKeepTheirSettings() {
        SummaryCache.put(app, "p1", "录音/a.m4a", "A", "# A\n\n正文")
        SummaryCache.put(app, "p1", "录音/b.m4a", "B", "# B\n\n正文")
        val b = me()
        assertEquals("v1.1.0", b.valVersion.text.toString())
        assertEquals("2 篇 · " + Naming.size(SummaryCache.stats(app).second), b.valCache.text.toString())

        assertEquals("麦克风", b.valSource.text.toString())
        b.rowSource.performClick()
        Kit.pick(2)
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, Prefs(app).audioSource)
        assertEquals("语音识别模式", b.valSource.text.toString())

        b.rowBattery.performClick()
        next().let { assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to pkg, it.action to it.data) }
        b.rowAppSettings.performClick()
        next().let { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to pkg, it.action to it.data) }
        b.rowMic.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().action)
        b.rowNotif.performClick()
        next().let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            assertEquals("com.lanbevan.app", it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }

        b.rowPrivacy.performClick()
        idle()
        assertEquals(app.getString(R.string.consent_body), Kit.message())
        Kit.dialog().dismiss()

        b.rowCache.performClick()
        Kit.press(BUTTON_POSITIVE)
        assertEquals("没有", b.valCache.text.toString())
        assertEquals(0, SummaryCache.stats(app).first)
    }

    @Test
    fun rowsThatHaveNothingToDoSaySoAndMissingPagesFallBackToAppDetails() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val b = me()
        assertEquals("已关闭 ✓" to "已允许", b.valBattery.text.toString() to b.valMic.text.toString())
        b.rowBattery.performClick()
        assertEquals("已经关掉了，不用再设", ShadowToast.getTextOfLatestToast())
        b.rowMic.performClick()
        val dialogs = ShadowDialog.getShownDialogs().size
        b.rowCache.performClick()
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertNull(next())

        RecorderState.publish(RecorderState.Snapshot(RecorderState.Status.RECORDING))
        b.rowSource.performClick()
        RecorderState.publish(RecorderState.Snapshot())
        assertEquals("录音结束后再改", ShadowToast.getTextOfLatestToast())

        // Only the app details page exists: the notification row falls back to it.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = "Details" } })
        b.rowNotif.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next().action)
        assertNull(next())
    }
}
