/*
 * Shared base for Robolectric UI tests. Each instance starts its own MockWebServer at construction
 * and shuts it down after the test. The server's dispatcher records every request into hits before
 * choosing a reply. Tests seed replies with reply and then, set local state through Prefs, Library
 * and files under filesDir, open MainActivity on a tab, and drive the latest dialog. waitFor is
 * what lets worker-thread results land, because it sleeps and then idles the main looper so posted
 * callbacks run.
 */
package com.lanbevan.app.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanbevan.app.R
import com.lanbevan.app.data.*
import com.lanbevan.app.databinding.FragmentNotesBinding
import com.lanbevan.app.databinding.ItemNoteBinding
import java.io.File
import java.util.concurrent.*
import okhttp3.mockwebserver.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The jobs tests' server (by path: queued replies, then the standing one, else 404), login, screens, dialogs. */
abstract class JobsBase {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Copy-on-write, because the dispatcher appends on the server's thread while tests read on
     * theirs.
     */
    val hits = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * One reply per path, reused for every request to it.
     */
    private val standing = ConcurrentHashMap<String, MockResponse>()
    /**
     * Per-path FIFO replies, each used once, which take precedence over the standing reply.
     */
    private val queued = ConcurrentHashMap<String, ConcurrentLinkedQueue<MockResponse>>()
    private val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                hits += request
                val p = request.requestUrl!!.encodedPath
                // For example, after then("/a", r1) and reply("/a", s), the first hit on /a gets
                // r1 and later hits get s. An unseeded path gets 404.
                return queued[p]?.poll() ?: standing[p] ?: MockResponse().setResponseCode(404)
            }
        }
        // Started while the instance is built, so url is usable in field initialisers and test
        // bodies.
        start()
    }
    val url get() = web.url("/").toString().trimEnd('/')

    /**
     * Runs after each test, and tests also call it mid-test to make the server unreachable.
     */
    @After fun stopServer() = web.shutdown()

    fun resp(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)
    /**
     * Replaces any earlier standing reply for the path.
     */
    fun reply(path: String, body: String, code: Int = 200) { standing[path] = resp(body, code) }
    fun then(path: String, vararg r: MockResponse) { queued.getOrPut(path) { ConcurrentLinkedQueue() }.addAll(r) }
    fun count(path: String) = hits.count { it.requestUrl!!.encodedPath == path }

    /**
     * Writes a logged-in state straight into Prefs (consent, server, token t1, person p1) with no
     * network call. The default server is the mock server.
     */
    fun login(server: String = url) = Prefs(app).apply { consented = true; this.server = server; token = "t1"; person = "p1" }

    /**
     * Runs every task already due on Robolectric's paused main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Up to 5 s; idling the main looper runs what worker threads posted. */
    fun waitFor(idling: Boolean = true, cond: () -> Boolean) {
        // Deadline of 5000 ms. A condition that is already true returns without sleeping, and on
        // expiry check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            if (idling) idle()
        }
    }

    /**
     * Creates the parent folders and writes 2048 zero bytes, replacing any existing file, then
     * returns the File.
     */
    fun file(path: String) = File(app.filesDir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }

    /**
     * Stores the file under recordings/ with the item's name. The 2048 passed to Item matches the
     * bytes file writes. rel defaults to the 录音 folder plus the name, and the item is upserted
     * into Library before being returned.
     */
    fun item(id: String, name: String, state: State, at: Long = 1000, rel: String = "录音/$name") =
        Item(id, Kind.RECORD, name, at, 65_000, 2048, file("recordings/$name").path, rel = rel, state = state)
            .also { Library.upsert(it) }

    /**
     * hasSummary is true only when state is "done".
     */
    fun job(rel: String, state: String = "done", title: String = "", oneline: String = "", todos: Int = 0, mtime: Long = 0) =
        JSONObject().put("rel", rel).put("state", state).put("title", title).put("oneline", oneline)
            .put("todos", todos).put("mtime", mtime).put("hasSummary", state == "done")

    /**
     * With pipeline null, org.json's put removes the key, so the reply then has no pipeline field.
     */
    fun jobs(vararg j: JSONObject, pipeline: JSONObject? = null) =
        JSONObject().put("jobs", JSONArray(j.toList())).put("pipeline", pipeline).toString()

    /** MainActivity as the launcher starts it, switched to [tab] through the bottom bar. */
    fun main(tab: Int): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.findViewById<View>(tab).performClick(); idle() }

    fun notesTab() = FragmentNotesBinding.bind(main(R.id.tab_notes).supportFragmentManager.findFragmentByTag("notes")!!.requireView())
    /**
     * getView builds a fresh row whose tag holds its ItemNoteBinding, so rows are read without
     * laying out the ListView.
     */
    fun row(b: FragmentNotesBinding, i: Int) = b.list.adapter.getView(i, null, b.list).tag as ItemNoteBinding
    fun content(a: Activity): View = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Idles first so the dialog is shown, and again afterwards so the click's effects run.
     */
    fun press(which: Int) { idle(); dialog().getButton(which).performClick(); idle() }
    /**
     * Clicks entry i of a list dialog, such as a menu or a choice list.
     */
    fun pick(i: Int) { idle(); dialog().listView.performItemClick(null, i, i.toLong()); idle() }
    fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /**
     * Depth-first search that counts the view itself. It returns the first match in child order,
     * or null.
     */
    fun <T : View> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }
}
