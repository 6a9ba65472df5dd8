package com.lanbevan.app.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanbevan.app.data.Item
import com.lanbevan.app.data.Kind
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The server of the jobs tests: replies by path (query left out); each path's queued replies go
 *  first, then its standing reply, else 404. */
class FakeServer {
    private val web = MockWebServer()
    private val standing = HashMap<String, MockResponse>()
    private val queued = HashMap<String, ConcurrentLinkedQueue<MockResponse>>()
    val hits = CopyOnWriteArrayList<RecordedRequest>()

    init {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                hits += request
                val p = request.requestUrl!!.encodedPath
                return queued[p]?.poll() ?: standing[p] ?: MockResponse().setResponseCode(404)
            }
        }
        web.start()
    }

    val url get() = web.url("/").toString().trimEnd('/')
    fun reply(path: String, body: String, code: Int = 200) { standing[path] = resp(body, code) }
    fun then(path: String, vararg r: MockResponse) { queued.getOrPut(path) { ConcurrentLinkedQueue() }.addAll(r) }
    fun count(path: String) = hits.count { it.requestUrl!!.encodedPath == path }
    fun close() = web.shutdown()

    companion object {
        fun resp(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)
    }
}

object Kit {
    val app get() = RuntimeEnvironment.getApplication()

    /** Logged in as the server's user p1; consent given. */
    fun login(server: String) = Prefs(app).apply {
        consented = true; this.server = server; token = "t1"; person = "p1"; username = "amy"
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits up to 5 s, idling the main looper between looks unless [idling] is false. */
    fun waitFor(idling: Boolean = true, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            if (idling) idle()
        }
    }

    fun file(path: String, size: Int = 2048) =
        File(app.filesDir, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size) { it.toByte() }) }

    /** A library entry with a real file under recordings/. */
    fun item(id: String, name: String, state: State, at: Long = 1000, rel: String = "录音/$name") =
        Item(id, Kind.RECORD, name, at, durationMs = 65_000, bytes = 2048,
            file = file("recordings/$name").path, rel = rel, state = state).also { Library.upsert(it) }

    fun job(rel: String, state: String = "done", title: String = "", oneline: String = "",
            todos: Int = 0, mtime: Long = 0) = JSONObject().put("rel", rel).put("state", state)
        .put("title", title).put("oneline", oneline).put("todos", todos).put("mtime", mtime)
        .put("hasSummary", state == "done")

    fun jobs(vararg j: JSONObject, pipeline: JSONObject? = null) =
        JSONObject().put("jobs", JSONArray(j.toList())).put("pipeline", pipeline).toString()

    /** MainActivity as the launcher starts it, switched to [tab] through the bottom bar. */
    fun main(tab: Int): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(tab).performClick()
        idle()
        return a
    }

    fun <T> root(a: androidx.appcompat.app.AppCompatActivity, bind: (View) -> T) =
        bind(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    fun press(which: Int) { idle(); dialog().getButton(which).performClick(); idle() }
    fun pick(i: Int) { idle(); dialog().listView.performItemClick(null, i, i.toLong()); idle() }
    fun message(d: AlertDialog = dialog()) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun title(d: AlertDialog = dialog()) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /** The first view of type [T] under [v], depth first. */
    inline fun <reified T : View> find(v: View): T? = find(v, T::class.java)

    fun <T : View> find(v: View, c: Class<T>): T? = when {
        c.isInstance(v) -> c.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), c) }
        else -> null
    }
}
