package com.lanbevan.app.upload

import android.app.Notification
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import android.os.SystemClock
import android.util.Base64
import com.lanbevan.app.data.*
import com.lanbevan.app.ui.JobsBase
import com.lanbevan.app.ui.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 7: upload from a Notes row to a served /api/upload, then UploadService's retry, 4xx and 401
 *  paths, started through its starter seam. */
@RunWith(RobolectricTestRunner::class)
class UploadServiceTest : JobsBase() {
    private val starter = UploadService.starter
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After fun restore() {
        UploadService.starter = starter
    }

    private fun Notification.text(key: String = EXTRA_TEXT) = extras.getCharSequence(key).toString()
    private fun state(id: String) = Library.get(id)!!.let { it.state to it.error }
    private fun result() = nm.getNotification(3002)

    /** One service receives every enqueue, as on Android; returns the batch's result notification. */
    private fun upload(vararg ids: String): Notification {
        val svc = Robolectric.buildService(UploadService::class.java).create()
        UploadService.starter = { _, i -> svc.withIntent(i).startCommand(0, 1) }
        assertTrue(UploadService.enqueue(app, ids.toList()))
        waitFor { result() != null }
        return result()
    }

    @Test
    fun uploadFromARowSendsTheFileAndReportsTheResultOpeningNotes() {
        login()
        reply("/api/jobs", jobs())
        // Answered late, so the upload still runs when startCommand returns (it idles the main looper).
        then("/api/upload", resp("{}").setHeadersDelay(500, MILLISECONDS))
        val rec = item("a", "会议.m4a", State.READY)
        val b = notesTab()
        row(b, 0).action.performClick()
        idle()
        assertTrue(message().startsWith("「会议.m4a」（1:05 · 2.0 KB）会上传"))
        press(BUTTON_POSITIVE)

        val started = shadowOf(app).nextStartedService
        assertEquals(UploadService::class.java.name, started.component!!.className)
        Robolectric.buildService(UploadService::class.java, started).create().startCommand(0, 1)
        waitFor(idling = false) { !UploadService.running }
        assertEquals("正在上传 100%", nm.getNotification(3001).text(EXTRA_TITLE))
        val put = hits.first { it.method == "PUT" }
        assertEquals("录音/会议.m4a", String(Base64.decode(put.getHeader("X-Rel-Path-B64"), 0)))
        assertArrayEquals(File(rec.file).readBytes(), put.body.readByteArray())

        idle()
        assertEquals("上传完成", result().text(EXTRA_TITLE))
        val open = shadowOf(result().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name to "notes", open.component!!.className to open.getStringExtra("tab"))
        assertEquals(State.UPLOADED to "已上传", state("a").first to row(b, 0).state.text.toString())
    }

    @Test
    fun serverErrorsAreRetriedWhileClientErrorsLostLoginAndMissingFilesAreNot() {
        login()
        val ids = listOf("a", "b", "big", "auth", "late", "gone")
        ids.forEach { item(it, "$it.m4a", State.READY) }
        File(Library.get("gone")!!.file).delete()
        val full = resp("""{"error":"磁盘满"}""", 500)
        then("/api/upload", resp("", 503), resp("", 503), resp("{}"), full, full, full,
            resp("""{"error":"文件太大"}""", 413), resp("{}", 401))
        val n = upload(*ids.toTypedArray())
        assertEquals(8, count("/api/upload"))
        val login = UploadService.NOT_LOGGED_IN
        assertEquals(listOf("", "磁盘满", "文件太大", login, login, "手机上的录音文件不见了"), ids.map { state(it).second })
        assertEquals(State.UPLOADED, state("a").first)
        assertEquals("", Prefs(app).token)
        assertEquals("已上传 1 份，5 份没传上去（打开 App 看原因）。", n.text())
    }

    @Test
    fun anUnreachableServerIsRetriedAfter5And20SecondsThenNamed() {
        login("http://127.0.0.1:1")
        item("a", "a.m4a", State.READY)
        val t0 = SystemClock.elapsedRealtime()
        upload("a")
        assertTrue(SystemClock.elapsedRealtime() - t0 in 25_000L until 26_000L)
        assertTrue(state("a").let { it.first == State.FAILED && it.second.startsWith("网络不通：") })
    }

    @Test
    fun theSystemsTimeLimitStopsTheServiceAtOnceAndFailsTheWaitingRecordings() {
        login()
        then("/api/upload", resp("{}").setHeadersDelay(1500, MILLISECONDS))
        item("a", "a.m4a", State.READY); item("b", "b.m4a", State.READY)
        val svc = Robolectric.buildService(UploadService::class.java).create()
        UploadService.starter = { _, i -> svc.withIntent(i).startCommand(0, 1) }
        assertTrue(UploadService.enqueue(app, listOf("a", "b")))
        waitFor(idling = false) { state("a").first == State.UPLOADING }
        svc.get().onTimeout(1, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        assertEquals(State.FAILED, state("b").first)
        waitFor { result() != null }
        assertEquals("已上传 1 份，1 份没传上去（打开 App 看原因）。", result().text())
    }
}
