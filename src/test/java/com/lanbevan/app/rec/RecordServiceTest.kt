/*
 * Runs whole recording sessions under Robolectric. The record tab sends intents to RecordService,
 * deliver hands each one to a single service instance, and a shadow AudioRecord reads PCM from the
 * mic queue. Tests wait for the session's audio.wav to grow and advance main-looper time to drive
 * the once-a-second ticks. They then check RecorderState, the Library item, the final WAV and the
 * notifications. Each UI click that sends a command must be followed by deliver, or the service
 * never sees it.
 */
package com.lanbevan.app.rec

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.lanbevan.app.App
import com.lanbevan.app.R
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Item
import com.lanbevan.app.data.Kind
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Storage
import com.lanbevan.app.rec.RecorderState.Status
import com.lanbevan.app.ui.MainActivity
import com.lanbevan.app.upload.UploadService
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /** PCM the shadow mic hands out, one 100 ms chunk per read. */
    private val mic = LinkedBlockingQueue<ByteArray>()
    private var svc: RecordService? = null
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Presets the first-run flags so MainActivity starts without those prompts.
        Prefs(app).apply { consented = true; loginSkipped = true; batteryTipShown = true }
        // Both permissions are granted, so starting a recording is not held up asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Hands out the next queued chunk and returns its size; with the queue empty it returns 0
        // after a 2 ms sleep, so the reading thread does not spin.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int =
                mic.poll()?.also { it.copyInto(a, off) }?.size ?: 0.also { Thread.sleep(2) }
        })
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        svc?.onDestroy()
        RecorderState.publish(RecorderState.Snapshot())
    }

    /**
     * 3200 bytes is 100 ms here, so 10 chunks make 32,000 bytes, one second; the contents vary by
     * chunk index and seed, so order and origin can be compared.
     */
    private fun chunks(n: Int, seed: Int) = List(n) { c -> ByteArray(3200) { (it * 7 + c + seed).toByte() } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** Main-looper time; an idle() that redraws also moves it by a frame (15 ms). */
    private fun idleFor(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            // Fails with the given label after 5 s.
            assertTrue(what, System.currentTimeMillis() < end)
            Thread.sleep(10); idle()
        }
    }

    /** Delivers the intent the app sent to RecordService, as Android would. */
    private fun deliver() {
        val i = shadowOf(app).nextStartedService
        assertEquals(RecordService::class.java.name, i.component!!.className)
        // The first intent creates the service, and later commands reuse that instance so the
        // recording state carries over.
        val s = svc ?: Robolectric.buildService(RecordService::class.java, i).create().get().also { svc = it }
        s.onStartCommand(i, 0, 1)
        idle()
    }

    private fun click(id: Int) { main.findViewById<View>(id).performClick(); idle() }

    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    private fun startFromRecordTab(project: String): Item {
        main.findViewById<EditText>(R.id.projectNo).setText(project)
        click(R.id.btnRec)
        deliver()
        // Starting creates exactly one item.
        return Library.all().single()
    }

    private fun nm() = app.getSystemService(NotificationManager::class.java)

    /**
     * Skips the 44-byte WAV header and keeps the PCM.
     */
    private fun audioOf(f: File) = f.readBytes().copyOfRange(44, f.length().toInt())

    @Test
    fun recordPauseResumeStopGivesReadyWavWithTheAudioSent() {
        val item = startFromRecordTab("1042")
        assertEquals(State.RECORDING, item.state)
        assertEquals(Kind.RECORD, item.kind)
        assertTrue(item.name, item.name.startsWith("[1042] "))
        // The session folder sits directly inside sessionsDir.
        assertEquals(Storage.sessionsDir(app), File(item.session).parentFile)
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals("正在录音", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("暂停", "结束并保存"), n.actions.map { it.title.toString() })
        val a = chunks(10, 0)
        mic.addAll(a)
        // 44 header bytes plus 10 × 3200 = 32,044 bytes.
        waitFor("1 s written") { File(item.session, "audio.wav").length() == 44L + 32000 }
        idleFor(3)
        // The range is loose because idle() calls that redraw also move looper time.
        assertTrue(RecorderState.current.elapsedMs in 2000..9999)   // ticks once a second

        click(R.id.btnPause)
        deliver()
        assertEquals(Status.PAUSED, RecorderState.current.status)
        assertEquals("继续", main.findViewById<Button>(R.id.btnPause).text.toString())
        val paused = RecorderState.current.elapsedMs
        idleFor(10)
        // 10 s of looper time while paused leaves the elapsed time unchanged.
        assertEquals(paused, RecorderState.current.elapsedMs)

        click(R.id.btnPause)
        deliver()
        val b = chunks(5, 99)
        mic.addAll(b)
        // 32,000 + 5 × 3200 = 48,000 bytes of PCM.
        waitFor("0.5 s more") { File(item.session, "audio.wav").length() == 44L + 48000 }
        idleFor(3)
        // Goes on from where it stopped: the 10 s paused are not counted.
        assertTrue(RecorderState.current.elapsedMs - paused in 2000..9999)

        click(R.id.btnStop)
        dialogButton(DialogInterface.BUTTON_NEGATIVE)   // 先存手机
        // Passes the stop command sent by the dialog choice to the service.
        deliver()
        waitFor("saved") { RecorderState.current.status == Status.IDLE }
        val done = Library.get(item.id)!!
        assertEquals(State.READY, done.state)
        val f = File(done.file)
        assertEquals(Storage.recordingsDir(app), f.parentFile)
        assertTrue(Naming.isSupported(f.name))
        assertEquals("RIFF", String(f.readBytes(), 0, 4))
        // The saved audio is exactly a followed by b, with nothing for the pause.
        assertArrayEquals((a + b).reduce(ByteArray::plus), audioOf(f))
        // 48,000 bytes at 32,000 bytes per second = 1,500 ms.
        assertEquals(1500, done.durationMs)
        assertEquals(f.length(), done.bytes)
        assertEquals(Naming.relForRecording(f.name), done.rel)
        // The session folder is removed once the file is saved.
        assertFalse(File(item.session).exists())
        assertSavedNotification(done)
    }

    /** The saved recording's own notification: its name, and 上传 queues just that id. */
    private fun assertSavedNotification(item: Item) {
        // The notification id comes from the item id, one per saved recording.
        val n = shadowOf(nm()).getNotification(UploadService.savedNotifId(item.id))
        assertEquals(item.name, n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("notes", shadowOf(n.contentIntent).savedIntent.getStringExtra("tab"))
        // The upload action targets UploadService with only this item's id.
        val up = shadowOf(n.actions.single { it.title == "上传" }.actionIntent).savedIntent
        assertEquals(UploadService::class.java.name, up.component!!.className)
        assertEquals(listOf(item.id), up.getStringArrayListExtra("ids"))
    }

    @Test
    fun allZeroInputRaisesMutedAndStopAndUploadHandsItToUploadService() {
        // An empty project number gives a name without the bracket prefix.
        val item = startFromRecordTab("")
        assertFalse(item.name.startsWith("["))
        // 60 zero chunks are 6 s of silence, enough to raise MUTED.
        mic.addAll(List(60) { ByteArray(3200) })
        waitFor("MUTED") { RecorderState.current.warning == RecorderState.Warning.MUTED }
        val warn = main.findViewById<android.widget.TextView>(R.id.recWarn)
        assertTrue(warn.text.toString(), warn.isShown && warn.text.contains("没有收到声音"))

        click(R.id.btnStop)
        dialogButton(DialogInterface.BUTTON_POSITIVE)   // 结束并上传
        deliver()
        waitFor("saved") { RecorderState.current.status == Status.IDLE }
        assertEquals(State.READY, Library.get(item.id)!!.state)
        // Stop-and-upload leaves the item READY and starts UploadService with its id.
        val up = shadowOf(app).nextStartedService
        assertEquals(UploadService::class.java.name, up.component!!.className)
        assertEquals(listOf(item.id), up.getStringArrayListExtra("ids"))
    }

    @Test
    fun interruptedRecordingsAreFinishedAtStart() {
        // Mimics a session left by a killed process: 44 zero bytes in place of a header, then the
        // PCM, with the item stored as RECORDING.
        fun cutOff(id: String, pcm: ByteArray): Item {
            val dir = File(Storage.sessionsDir(app), id).apply { mkdirs() }
            File(dir, "audio.wav").writeBytes(ByteArray(44) + pcm)
            return Item(id, Kind.RECORD, "$id.wav", 1L, session = dir.path, state = State.RECORDING)
                .also(Library::upsert)
        }
        val pcm = chunks(10, 5).reduce(ByteArray::plus)
        cutOff("kept", pcm)
        cutOff("empty", ByteArray(0))
        // Reloading applies the restart move, turning RECORDING into INTERRUPTED.
        Library.init(app)   // the next process
        assertEquals(State.INTERRUPTED, Library.get("kept")!!.state)

        (app as App).onCreate()
        // App start finishes the cut-off sessions: the one with audio becomes READY with a RIFF
        // header and 1000 ms (32,000 bytes), the empty one is removed, and the sessions folder
        // ends up empty.
        waitFor("finished") { Library.all().none { it.state == State.INTERRUPTED } }
        val kept = Library.get("kept")!!
        assertEquals(State.READY, kept.state)
        assertArrayEquals(pcm, audioOf(File(kept.file)))
        assertEquals(1000, kept.durationMs)
        assertEquals("RIFF", String(File(kept.file).readBytes(), 0, 4))
        assertNull(Library.get("empty"))
        assertTrue(Storage.sessionsDir(app).list()!!.isEmpty())
        waitFor("notified") { shadowOf(nm()).getNotification(UploadService.savedNotifId("kept")) != null }
        assertSavedNotification(kept)
    }

    @Test
    fun stoppingBeforeAnySoundLeavesNoItemAndSaysWhy() {
        // Stopping before any audio arrives leaves no item and no folder, shows the
        // NOTHING_RECORDED toast, and posts no saved notification.
        val item = startFromRecordTab("")
        click(R.id.btnStop)
        dialogButton(DialogInterface.BUTTON_NEGATIVE)   // 先存手机
        deliver()
        waitFor("finished") { RecorderState.current.status == Status.IDLE }
        assertTrue(Library.all().isEmpty())
        assertFalse(File(item.session).exists())
        assertEquals(RecordService.NOTHING_RECORDED, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(nm()).getNotification(UploadService.savedNotifId(item.id)))
    }

    @Test
    fun badProjectNumberShowsTheFieldErrorAndStartsNothing() {
        // A project number with a letter fails validation, so only the field error appears.
        main.findViewById<EditText>(R.id.projectNo).setText("10a2")
        click(R.id.btnRec)
        assertNotNull(main.findViewById<TextInputLayout>(R.id.projectNoBox).error)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(Library.all().isEmpty())
    }
}
