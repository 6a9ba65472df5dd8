/*
 * Me-tab settings tests. Consent and a skipped login are set, the tab is opened through the bottom
 * bar, each row is clicked, and then the test reads either the intent recorded by the shadow
 * application or the row's value text and Prefs. next() pops the latest started activity as an
 * action/data pair, or null if none was started. The second test marks battery optimisation as
 * already ignored and makes starts fail unless the package manager resolves them, to check the
 * fallback.
 */
package com.lanbevan.app.ui

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.*
import android.media.MediaRecorder
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.lanbevan.app.R
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.FragmentMeBinding
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 13: the Me tab's settings rows, checked by the intents they start and the values they show. */
@RunWith(RobolectricTestRunner::class)
class MeSettingsTest : JobsBase() {
    /**
     * The package URI the system-settings rows are expected to carry as intent data.
     */
    private val pkg = Uri.parse("package:com.lanbevan.app")

    private fun me(): FragmentMeBinding {
        Prefs(app).apply { consented = true; loginSkipped = true }
        return FragmentMeBinding.bind(main(R.id.tab_me).supportFragmentManager.findFragmentByTag("me")!!.requireView())
    }

    /**
     * Each call consumes one started activity, so successive calls read successive rows' intents.
     */
    private fun next() = shadowOf(app).nextStartedActivity?.let { it.action to it.data }

    @Test
    fun meTabRowsOpenTheSystemPagesAndKeepTheirSettings() {
        // Two cached summaries, so the cache row shows a count of 2 followed by Naming.size of the
        // total bytes that stats reports.
        listOf("a", "b").forEach { SummaryCache.put(app, "p1", it, it, "# $it") }
        val b = me()
        assertEquals("v1.1.0", b.valVersion.text.toString())
        assertEquals("2 篇 · " + Naming.size(SummaryCache.stats(app).second), b.valCache.text.toString())
        b.rowSource.performClick()
        // The third entry of the source list maps to VOICE_RECOGNITION, and the row then shows
        // that mode's label.
        pick(2)
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, Prefs(app).audioSource)
        assertEquals("语音识别模式", b.valSource.text.toString())

        b.rowBattery.performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to pkg, next())
        b.rowAppSettings.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to pkg, next())
        b.rowMic.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to pkg, next())
        b.rowNotif.performClick()
        // The notification row passes the package as EXTRA_APP_PACKAGE instead of as data.
        assertEquals("com.lanbevan.app", shadowOf(app).nextStartedActivity.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        b.rowPrivacy.performClick()
        idle()
        // The privacy row shows the consent text in a dialog.
        assertEquals(app.getString(R.string.consent_body), message())
        dialog().dismiss()
        b.rowCache.performClick()
        // Confirming the clear-cache dialog empties the cache, so the count is 0 and the row shows
        // the empty label.
        press(BUTTON_POSITIVE)
        assertEquals("没有" to 0, b.valCache.text.toString() to SummaryCache.stats(app).first)
    }

    @Test
    fun batteryRowSaysWhenDoneAndAMissingSystemPageFallsBackToAppDetails() {
        // When the app already ignores battery optimisation, the battery row shows a toast and
        // starts nothing.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val b = me()
        b.rowBattery.performClick()
        assertEquals("已经关掉了，不用再设" to null, ShadowToast.getTextOfLatestToast() to next())

        // checkActivities(true) makes starts with no matching resolve info throw. Only the
        // app-details page is registered, so the notification row's own page is missing, and the
        // row must fall back to app details.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "s"; name = "D" } })
        b.rowNotif.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to pkg, next())
        // Only the fallback was started, with no second intent.
        assertNull(next())
    }
}
