/*
 * Robolectric tests of the login and register screen against the mock server from JobsBase. Each
 * test opens AuthActivity, either from the intent MainActivity starts or from a plain intent. It
 * fills the binding's fields, clicks submit, and waits until the activity finishes or an error
 * line appears. Then it checks the JSON body the server recorded and what Prefs holds afterwards.
 * Consent is marked given before every test.
 */
package com.lanbevan.app.ui

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.lanbevan.app.R
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.ActivityAuthBinding
import com.lanbevan.app.databinding.FragmentMeBinding
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest : JobsBase() {
    /**
     * Success body shared by login and register. Its token t1 is what Prefs.token must hold
     * afterwards and what logout later sends as a Bearer header, and Amy is the display name the
     * Me tab shows.
     */
    private val ok = """{"token":"t1","person":"p1","username":"amy","display":"Amy"}"""

    @Before
    fun consent() { Prefs(app).consented = true }

    /** The last request to [path], waiting up to 5 s for it. */
    private fun request(path: String): RecordedRequest {
        // Does not idle the main looper, because only the server thread has to have recorded the
        // request.
        waitFor(idling = false) { count(path) > 0 }
        // Takes the last match, so when a path was hit more than once the newest request is
        // returned.
        return hits.last { it.requestUrl!!.encodedPath == path }
    }

    private fun open(intent: Intent): Pair<AuthActivity, ActivityAuthBinding> {
        // setup() runs the activity through create, start and resume, so the views exist before
        // binding.
        val a = Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
        // Binds to the root the activity inflated into its content frame.
        return a to ActivityAuthBinding.bind(content(a))
    }

    @Test
    fun gateFromMainSetsTheServerAndLogsIn() {
        // A standing reply, so every login request gets the same success body.
        reply("/api/v2/login", ok)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With neither a token nor a skipped login, MainActivity starts AuthActivity. Opening that
        // very intent tests the gate variant, where Skip is shown.
        val (a, b) = open(shadowOf(app).nextStartedActivity)
        assertEquals(View.VISIBLE, b.btnSkip.visibility)

        b.rowServer.performClick(); idle()
        // The address is typed with a trailing slash, and the next two checks show it is stored
        // and displayed without it.
        find(ShadowDialog.getLatestDialog().window!!.decorView, EditText::class.java)!!.setText("$url/")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(url, Prefs(app).server)
        assertEquals(url, b.valServer.text.toString())

        // An empty password sends nothing.
        b.username.setText("amy"); b.btnSubmit.performClick()
        // The error is set locally. The single request counted at the end proves that this click
        // sent nothing.
        assertEquals("请填写密码", b.error.text.toString())
        b.password.setText("pw"); b.btnSubmit.performClick()
        // waitFor idles the main looper, so the worker's posted result can finish the activity.
        waitFor { a.isFinishing }
        assertEquals("amy", JSONObject(request("/api/v2/login").body.readUtf8()).getString("username"))
        // Exactly one hit: only the second submit reached the server.
        assertEquals(1, hits.size)
        assertEquals("t1", Prefs(app).token)
    }

    @Test
    fun registerSendsTheDisplayName() {
        reply("/api/v2/register", ok)
        Prefs(app).server = url
        val (a, b) = open(Intent(app, AuthActivity::class.java))
        // A plain intent without the gate extra hides Skip.
        assertEquals(View.GONE, b.btnSkip.visibility)
        // Switching to register mode reveals the display-name field, which only register sends.
        b.btnSwitch.performClick()
        assertEquals(View.VISIBLE, b.display.visibility)
        b.username.setText("amy"); b.password.setText("pw"); b.display.setText("小艾")
        b.btnSubmit.performClick()
        waitFor { a.isFinishing }
        assertEquals("小艾", JSONObject(request("/api/v2/register").body.readUtf8()).getString("display"))
        assertTrue(Prefs(app).registered)
    }

    @Test
    fun refusedOrUnreachableLoginShowsWhyAndStays() {
        // A 401 whose JSON error text the screen must show verbatim.
        reply("/api/v2/login", """{"error":"用户名或密码不对"}""", 401)
        Prefs(app).server = url
        val (a, b) = open(Intent(app, AuthActivity::class.java))
        b.username.setText("amy"); b.password.setText("bad"); b.btnSubmit.performClick()
        waitFor { b.error.text.isNotEmpty() }
        assertEquals("用户名或密码不对", b.error.text.toString())
        // A refused login neither closes the screen nor marks the account registered.
        assertFalse(a.isFinishing || Prefs(app).registered)
        // Shutting the server down makes the retry fail to connect, which gives a different error
        // prefix.
        stopServer()
        b.btnSubmit.performClick()
        waitFor { b.error.text.startsWith("连不上服务器") }
    }

    @Test
    fun skipAtTheGateIsRemembered() {
        // The gate extra is what makes Skip usable here. Skipping both records loginSkipped and
        // closes the screen.
        val (a, b) = open(Intent(app, AuthActivity::class.java).putExtra("gate", true))
        b.btnSkip.performClick()
        assertTrue(Prefs(app).loginSkipped)
        assertTrue(a.isFinishing)
    }

    @Test
    fun logoutOnTheMeTabClearsTheAccountAndTheSummaryCopies() {
        reply("/api/v2/login", ok)
        reply("/api/v2/logout", "")
        Prefs(app).server = url
        // Logs in through Account using the standing login reply, so Prefs holds token t1 before
        // the main screen opens.
        Account.login(app, "amy", "pw")
        // One cached summary for person p1. The count of 0 checked after logout proves the cache
        // was emptied.
        SummaryCache.put(app, "p1", "录音/周会.m4a", "周会", "# 纪要")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_me).performClick(); idle()
        val b = FragmentMeBinding.bind(main.supportFragmentManager.findFragmentByTag("me")!!.requireView())
        assertEquals("Amy", b.valAccount.text.toString())
        b.rowLogout.performClick()
        // Confirms the logout dialog.
        press(DialogInterface.BUTTON_POSITIVE)

        assertFalse(Prefs(app).registered)
        assertEquals(0, SummaryCache.stats(app).first)
        assertEquals("未登录 · 去登录 ›", b.valAccount.text.toString())
        // The logout request still carries the token that was held before logout cleared the
        // account.
        assertEquals("Bearer t1", request("/api/v2/logout").getHeader("Authorization"))
    }
}
