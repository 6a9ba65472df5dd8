/*
 * Tests of MainActivity's bottom-bar tabs and launch extras. Before each test, consent, a skipped
 * login and the battery-tip flag are set, and the record-audio and notification permissions are
 * granted. start() drives the activity through setup and idles the main looper so fragment
 * transactions commit. visibleTab reads which of the three tagged fragments is showing.
 */
package com.lanbevan.app.ui

import android.Manifest
import android.content.Intent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanbevan.app.R
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.rec.RecordService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun consented() {
        Prefs(app).apply { consented = true; loginSkipped = true; batteryTipShown = true }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            .also { shadowOf(app.mainLooper).idle() }

    private fun MainActivity.visibleTab(): String =
        listOf("record", "notes", "me").single { supportFragmentManager.findFragmentByTag(it)!!.isVisible }

    @Test
    fun bottomBarSwitchesTabs() {
        val a = start()
        assertEquals("record", a.visibleTab())
        val nav = a.findViewById<BottomNavigationView>(R.id.nav)
        // Setting selectedItemId acts like tapping that bottom-bar item.
        nav.selectedItemId = R.id.tab_notes
        shadowOf(app.mainLooper).idle()
        assertEquals("notes", a.visibleTab())
        nav.selectedItemId = R.id.tab_me
        shadowOf(app.mainLooper).idle()
        assertEquals("me", a.visibleTab())
    }

    @Test
    fun recordShortcutStartsRecordingOnRecordTabWithNoLoginPage() {
        Prefs(app).loginSkipped = false   // neither logged in nor skipped: a plain launch opens the login page
        // The tab extra asks for notes, but autostart must win and land on record.
        val a = start(Intent(app, MainActivity::class.java).putExtra("tab", "notes")
            .putExtra(MainActivity.EXTRA_AUTOSTART, true))
        assertEquals("record", a.visibleTab())
        val service = shadowOf(app).nextStartedService
        assertEquals(RecordService::class.java.name, service.component?.className)
        // Autostart starts RecordService with its START action.
        assertEquals("com.lanbevan.app.rec.START", service.action)
        // No activity is started, so the login page is skipped even though the user is neither
        // logged in nor skipped.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun importShortcutOpensPickerOnNotesTab() {
        // The import shortcut selects the notes tab and has the activity itself start the document
        // picker.
        val a = start(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_IMPORT, true))
        assertEquals("notes", a.visibleTab())
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).nextStartedActivity.action)
    }

    @Test
    fun tabExtraOnNewIntentSwitchesTab() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Exercises the new-intent path on an activity that is already running, rather than a
        // fresh launch.
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("tab", "notes"))
        shadowOf(app.mainLooper).idle()
        assertEquals("notes", c.get().visibleTab())
    }
}
