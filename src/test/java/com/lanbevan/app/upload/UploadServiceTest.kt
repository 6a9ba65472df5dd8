package com.lanbevan.app.upload

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.ServiceInfo
import android.os.SystemClock
import android.util.Base64
import com.lanbevan.app.R
import com.lanbevan.app.data.Item
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Transitions
import com.lanbevan.app.databinding.FragmentNotesBinding
import com.lanbevan.app.databinding.ItemNoteBinding
import com.lanbevan.app.ui.FakeServer
import com.lanbevan.app.ui.FakeServer.Companion.resp
import com.lanbevan.app.ui.Kit
import com.lanbevan.app.ui.Kit.app
import com.lanbevan.app.ui.Kit.idle
import com.lanbevan.app.ui.Kit.item
import com.lanbevan.app.ui.Kit.waitFor
import com.lanbevan.app.ui.MainActivity
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7: upload from a Notes row to a served /api/upload, then UploadService's retry, 4xx and
 *  401 paths through its starter seam. */
@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {
    private val srv = FakeServer()
    private val starter = UploadService.starter
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After fun end() {
        UploadService.starter = starter
        UploadService.uploadSeam = null
        srv.close()
    }

    private fun text(n: Notification, key: String = Notification.EXTRA_TEXT) = n.extras.getCharSequence(key).toString()

    /** Starts one service the way Android would for each enqueue, and waits for the batch's result. */
    private fun upload(vararg ids: String): Notification {
        val svc = Robolectric.buildService(UploadService::class.java).create()
        UploadService.starter = { _, i -> svc.withIntent(i).startCommand(0, 1) }
        assertTrue(UploadService.enqueue(app, ids.toList()))
        waitFor { nm.getNotification(3002) != null }
        return nm.getNotification(3002)
    }

    @Test
    fun uploadFromARowSendsTheFileAndReportsTheResultOpeningNotes() {
        Kit.login(srv.url)
        srv.reply("/api/jobs", Kit.jobs())
        // Answered late, so the upload is still running when startCommand returns (it idles the main looper).
        srv.then("/api/upload", resp("{}").setHeadersDelay(500, TimeUnit.MILLISECONDS))
        val rec = item("a", "会议.m4a", State.READY)
        val b = FragmentNotesBinding.bind(
            Kit.main(R.id.tab_notes).supportFragmentManager.findFragmentByTag("notes")!!.requireView())
        (b.list.adapter.getView(0, null, b.list).tag as ItemNoteBinding).action.performClick()
        idle()
        assertEquals("「会议.m4a」（1:05 · 2.0 KB）会上传到服务器，转成文字后由 AI 生成纪要。", Kit.message())
        Kit.press(BUTTON_POSITIVE)

        val started = shadowOf(app).nextStartedService
        assertEquals(UploadService::class.java.name, started.component!!.className)
        Robolectric.buildService(UploadService::class.java, started).create().startCommand(0, 1)
        waitFor(idling = false) { !UploadService.running }
        assertEquals("正在上传 100%", text(nm.getNotification(3001), Notification.EXTRA_TITLE))
        val put = srv.hits.first { it.method == "PUT" }
        assertEquals("录音/会议.m4a", String(Base64.decode(put.getHeader("X-Rel-Path-B64"), 0)))
        assertArrayEquals(File(rec.file).readBytes(), put.body.readByteArray())
        assertEquals(State.UPLOADED, Library.get("a")!!.state)

        idle()
        val done = nm.getNotification(3002)
        assertEquals("上传完成", text(done, Notification.EXTRA_TITLE))
        val open = shadowOf(done.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("notes", open.getStringExtra("tab"))
        assertEquals("已上传", (b.list.adapter.getView(0, null, b.list).tag as ItemNoteBinding).state.text.toString())
    }

    @Test
    fun serverErrorsAreRetriedAndTheLastReasonKept() {
        Kit.login(srv.url)
        item("a", "a.m4a", State.READY)
        item("b", "b.m4a", State.FAILED)
        val busy = resp("""{"error":"磁盘满"}""", 500)
        srv.then("/api/upload", resp("", 503), resp("", 503), resp("{}"), busy, busy, busy)
        val n = upload("a", "b")
        assertEquals(6, srv.count("/api/upload"))
        assertEquals(State.UPLOADED, Library.get("a")!!.state)
        assertEquals(State.FAILED to "磁盘满", Library.get("b")!!.let { it.state to it.error })
        assertEquals("已上传 1 份，1 份没传上去（打开 App 看原因）。", text(n))
    }

    @Test
    fun clientErrorsLostLoginAndMissingFilesAreNotRetried() {
        Kit.login(srv.url)
        item("big", "big.m4a", State.READY, at = 4)
        item("auth", "auth.m4a", State.READY, at = 3)
        item("late", "late.m4a", State.READY, at = 2)
        item("gone", "gone.m4a", State.READY, at = 1).also { File(it.file).delete() }
        srv.then("/api/upload", resp("""{"error":"文件太大"}""", 413), resp("""{"error":"令牌无效"}""", 401))
        val n = upload("big", "auth", "late", "gone")
        assertEquals(2, srv.count("/api/upload"))
        val why = listOf("big", "auth", "late", "gone").map { Library.get(it)!!.error }
        assertEquals(listOf("文件太大", UploadService.NOT_LOGGED_IN, UploadService.NOT_LOGGED_IN, "手机上的录音文件不见了"), why)
        assertEquals("", Prefs(app).token)
        assertEquals("4 份没传上去，打开 App 看原因，可以重新上传。", text(n))
    }

    @Test
    fun anUnreachableServerIsRetriedAfter5And20SecondsThenNamed() {
        Kit.login("http://127.0.0.1:1")
        item("a", "a.m4a", State.READY)
        val t0 = SystemClock.elapsedRealtime()
        upload("a")
        assertTrue(SystemClock.elapsedRealtime() - t0 in 25_000L until 26_000L)
        val it: Item = Library.get("a")!!
        assertEquals(State.FAILED, it.state)
        assertTrue(it.error, it.error.startsWith("网络不通："))
    }

    @Test
    fun aBatchSentWhileUploadingJoinsTheQueueAndATimeoutFailsWhatStillWaits() {
        Kit.login(srv.url)
        listOf("a", "b", "c").forEach { item(it, "$it.m4a", State.READY) }
        val gate = CountDownLatch(1)
        UploadService.uploadSeam = { _, id ->
            gate.await(5, TimeUnit.SECONDS)
            Library.update(id) { Transitions.uploaded(it, 1) }
            true
        }
        val svc = Robolectric.buildService(UploadService::class.java).create()
        UploadService.starter = { _, i -> svc.withIntent(i).startCommand(0, 1) }
        UploadService.enqueue(app, listOf("a"))
        UploadService.enqueue(app, listOf("b", "c"))
        assertEquals(listOf(State.QUEUED, State.QUEUED), listOf("b", "c").map { Library.get(it)!!.state })
        svc.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        gate.countDown()
        waitFor { nm.getNotification(3002) != null }
        assertEquals(State.UPLOADED, Library.get("a")!!.state)
        assertEquals("上传时间太长，被系统暂停了；点「重新上传」继续", Library.get("c")!!.error)
        assertEquals("已上传 1 份，2 份没传上去（打开 App 看原因）。", text(nm.getNotification(3002)))
    }
}
