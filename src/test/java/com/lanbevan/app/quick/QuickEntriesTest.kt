/*
 * Checks that the three entry points outside the app follow RecorderState: the home widget, the
 * Quick Settings tile and the ongoing quick notification. While idle, each opens MainActivity on
 * the record tab with EXTRA_AUTOSTART set. During a recording they show it and open the tab
 * without autostart. State reaches them through listeners run on the main looper, so every publish
 * is followed by idling it.
 */
package com.lanbevan.app.quick

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.os.SystemClock
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import com.lanbevan.app.Notifications
import com.lanbevan.app.R
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.rec.RecorderState
import com.lanbevan.app.rec.RecorderState.Snapshot
import com.lanbevan.app.rec.RecorderState.Status
import com.lanbevan.app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class QuickEntriesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * RecorderState is a process-wide object, so each test republishes the default idle snapshot
     * for the next one.
     */
    @After
    fun backToIdle() = RecorderState.publish(Snapshot())

    /** The recorder reports RECORDING, 65 s in; App's listener runs on the main looper. */
    private fun startRecording() {
        // 65 s elapsed gives the timer check a known value.
        RecorderState.publish(Snapshot(Status.RECORDING, elapsedMs = 65_000))
        // publish only posts the listener calls; idling runs them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertOpens(pi: PendingIntent, autostart: Boolean) {
        val i = shadowOf(pi).savedIntent
        assertEquals(MainActivity::class.java.name, i.component?.className)
        assertEquals(autostart, i.getBooleanExtra(MainActivity.EXTRA_AUTOSTART, false))
        assertEquals("record", i.getStringExtra("tab"))
    }

    @Test
    fun widgetStartsRecordingThenShowsTimer() {
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(RecordWidget::class.java, R.layout.widget_record)
        assertEquals("开始录音", mgr.getViewFor(id).findViewById<TextView>(R.id.w_title).text)
        mgr.getViewFor(id).performClick()
        // Tapping the idle widget asks MainActivity to start recording.
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra(MainActivity.EXTRA_AUTOSTART, false))

        startRecording()
        val v = mgr.getViewFor(id)
        assertEquals("正在录音", v.findViewById<TextView>(R.id.w_title).text)
        val timer = v.findViewById<Chronometer>(R.id.w_timer)
        assertEquals(View.VISIBLE, timer.visibility)
        // The chronometer base is elapsedRealtime minus the elapsed time, so now minus base should
        // be about 65,000 ms; the extra second allows for time passing.
        assertTrue(SystemClock.elapsedRealtime() - timer.base in 65_000L..66_000L)
        v.performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals("record", open.getStringExtra("tab"))
        // The default here is true, so a missing extra would fail the check.
        assertFalse(open.getBooleanExtra(MainActivity.EXTRA_AUTOSTART, true))
    }

    @Test
    fun tileStartsRecordingThenOpensRecordTab() {
        val tile = Robolectric.buildService(RecordTileService::class.java).create().get()
        var sent: PendingIntent? = null
        // Stands in for SystemUI, which receives the PendingIntent and collapses the shade.
        ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(
            IQSService::class.java.classLoader, arrayOf(IQSService::class.java)
        ) { _, m, a -> if (m.name == "startActivity") sent = a[1] as PendingIntent; null })
        // The tile state is read right after onStartListening: INACTIVE while idle, then ACTIVE
        // once recording.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        // sent is filled in by the proxy when the tile passes its PendingIntent on click.
        assertOpens(sent!!, autostart = true)

        startRecording()
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertOpens(sent!!, autostart = false)
    }

    @Test
    fun quickNotificationFollowsSwitchAndRecording() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        Prefs(app).quickNotify = true
        // With the switch on, refresh posts a single ongoing notification in the QUICK channel.
        QuickNotify.refresh(app)
        val idle = nm.allNotifications.single()
        assertEquals(Notifications.QUICK, idle.channelId)
        assertTrue(idle.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertOpens(idle.actions[0].actionIntent, autostart = true)

        // No refresh is called here; the recording update replaces the one notification through
        // the state listener.
        startRecording()
        val rec = nm.allNotifications.single()
        assertEquals("正在录音", rec.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertOpens(rec.actions[0].actionIntent, autostart = false)

        Prefs(app).quickNotify = false
        // Turning the switch off and refreshing removes the notification.
        QuickNotify.refresh(app)
        assertTrue(nm.allNotifications.isEmpty())
    }
}
