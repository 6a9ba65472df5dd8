/*
 * Tests of the first-run consent gate. Here no Prefs are set up front, so consent starts out not
 * given. Each test launches MainActivity with the import-shortcut extra, checks that it finishes
 * at once and starts ConsentActivity, and opens that started intent. Agreeing stores consent and
 * hands the shortcut on to a new MainActivity. Disagreeing closes the screen without starting
 * anything, and the next launch asks again.
 */
package com.lanbevan.app.ui

import android.content.Intent
import android.view.View
import com.lanbevan.app.R
import com.lanbevan.app.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the app from the import shortcut and follows it to the consent screen. */
    private fun consentFromShortcut(): ConsentActivity {
        val start = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_IMPORT, true)
        // Only create() is driven, because the activity is expected to be finishing already after
        // onCreate.
        val main = Robolectric.buildActivity(MainActivity::class.java, start).create().get()
        assertTrue(main.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(ConsentActivity::class.java.name, next.component!!.className)
        // The started intent is reused as is, so whatever extras it carries reach ConsentActivity.
        return Robolectric.buildActivity(ConsentActivity::class.java, next).setup().get()
    }

    @Test
    fun agreeGoesOnToTheMainScreenWithTheShortcutExtras() {
        val consent = consentFromShortcut()
        consent.findViewById<View>(R.id.btnAgree).performClick()
        assertTrue(Prefs(app).consented)
        assertTrue(consent.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        // The new MainActivity intent must still carry the import extra, because opening it is
        // what starts the picker.
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // Now the main screen stays, and open_import opens the file picker.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertFalse(main.isFinishing)
        // Drains every started activity until none is left, since the picker need not be the first
        // one started.
        val actions = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
        assertTrue(actions.toString(), Intent.ACTION_OPEN_DOCUMENT in actions)
    }

    @Test
    fun disagreeLeavesAndTheNextStartAsksAgain() {
        val consent = consentFromShortcut()
        consent.findViewById<View>(R.id.btnDisagree).performClick()
        assertTrue(consent.isFinishing)
        assertFalse(Prefs(app).consented)
        // Disagreeing starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        // Running the shortcut path again re-checks that MainActivity still diverts to consent
        // while consent is false.
        consentFromShortcut()
    }
}
