package com.lanbevan.app.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.lanbevan.app.R
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.ActivityAuthBinding
import com.lanbevan.app.databinding.FragmentMeBinding
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val replies = HashMap<String, MockResponse>() // by path; else 404
    private val ok = """{"token":"t1","person":"p1","username":"amy","display":"Amy"}"""

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                replies[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        Prefs(app).consented = true
    }

    @After
    fun tearDown() = server.shutdown()

    private fun url() = "http://${server.hostName}:${server.port}"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        assertTrue("timed out", cond())
    }

    private fun request(path: String): RecordedRequest {
        while (true) server.takeRequest(5, TimeUnit.SECONDS)!!.let { if (it.path == path) return it }
    }

    private fun open(intent: Intent): Pair<AuthActivity, ActivityAuthBinding> {
        val a = Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
        return a to ActivityAuthBinding.bind(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    private fun confirm() {
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun editIn(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editIn(g.getChildAt(it)) } }

    @Test
    fun gateFromMainSetsTheServerAndLogsIn() {
        replies["/api/v2/login"] = MockResponse().setBody(ok)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val (a, b) = open(shadowOf(app).nextStartedActivity)
        assertEquals(View.VISIBLE, b.btnSkip.visibility)

        b.rowServer.performClick(); idle()
        editIn(ShadowDialog.getLatestDialog().window!!.decorView)!!.setText(url() + "/")
        confirm()
        assertEquals(url(), Prefs(app).server)
        assertEquals(url(), b.valServer.text.toString())

        // An empty password sends nothing.
        b.username.setText("amy"); b.btnSubmit.performClick()
        assertEquals("请填写密码", b.error.text.toString())
        b.password.setText("pw"); b.btnSubmit.performClick()
        waitFor { a.isFinishing }
        assertEquals("amy", JSONObject(request("/api/v2/login").body.readUtf8()).getString("username"))
        assertEquals(1, server.requestCount)
        assertEquals("t1", Prefs(app).token)
    }

    @Test
    fun registerSendsTheDisplayName() {
        replies["/api/v2/register"] = MockResponse().setBody(ok)
        Prefs(app).server = url()
        val (a, b) = open(Intent(app, AuthActivity::class.java))
        assertEquals(View.GONE, b.btnSkip.visibility)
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
        replies["/api/v2/login"] = MockResponse().setResponseCode(401).setBody("""{"error":"用户名或密码不对"}""")
        Prefs(app).server = url()
        val (a, b) = open(Intent(app, AuthActivity::class.java))
        b.username.setText("amy"); b.password.setText("bad"); b.btnSubmit.performClick()
        waitFor { b.error.text.isNotEmpty() }
        assertEquals("用户名或密码不对", b.error.text.toString())
        assertFalse(a.isFinishing || Prefs(app).registered)
        server.shutdown()
        b.btnSubmit.performClick()
        waitFor { b.error.text.startsWith("连不上服务器") }
    }

    @Test
    fun skipAtTheGateIsRemembered() {
        val (a, b) = open(Intent(app, AuthActivity::class.java).putExtra("gate", true))
        b.btnSkip.performClick()
        assertTrue(Prefs(app).loginSkipped)
        assertTrue(a.isFinishing)
    }

    @Test
    fun logoutOnTheMeTabClearsTheAccountAndTheSummaryCopies() {
        replies["/api/v2/login"] = MockResponse().setBody(ok)
        replies["/api/v2/logout"] = MockResponse()
        Prefs(app).server = url()
        Account.login(app, "amy", "pw")
        SummaryCache.put(app, "p1", "录音/周会.m4a", "周会", "# 纪要")

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_me).performClick(); idle()
        val b = FragmentMeBinding.bind(main.supportFragmentManager.findFragmentByTag("me")!!.requireView())
        assertEquals("Amy", b.valAccount.text.toString())
        b.rowLogout.performClick()
        confirm()

        assertFalse(Prefs(app).registered)
        assertEquals(0, SummaryCache.stats(app).first)
        assertEquals("未登录 · 去登录 ›", b.valAccount.text.toString())
        assertEquals("Bearer t1", request("/api/v2/logout").getHeader("Authorization"))
    }
}
