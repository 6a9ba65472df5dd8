/*
 * Notes-tab tests against the mock server's /api/jobs. The list joins local Library items with
 * served jobs, and long-press menus rename or delete entries. Each test sets up login and items
 * before opening the tab, then waits until the adapter count shows the served jobs have arrived.
 * Rows are read through their bindings and dialogs through the latest dialog. Menu position 0 is
 * rename and position 1 is delete.
 */
package com.lanbevan.app.ui

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.lanbevan.app.data.*
import com.lanbevan.app.databinding.FragmentNotesBinding
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 6 (notes list), 8 (rename) and 9 (delete), from the Notes tab against a served /api/jobs. */
@RunWith(RobolectricTestRunner::class)
class NotesJobsTest : JobsBase() {

    private fun longPress(b: FragmentNotesBinding, i: Int, menu: Int) {
        // Calls the listener directly with a null view, then picks the menu entry from the dialog.
        b.list.onItemLongClickListener.onItemLongClick(b.list, null, i, i.toLong())
        pick(menu)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun edit() = find(dialog().window!!.decorView, EditText::class.java)!!
    private fun started() = shadowOf(app).nextStartedActivity.component!!.className
    /**
     * Toast shown for rows that are still recording, uploading or being processed.
     */
    private val busy = "正在录音、上传或整理中的，先等它完成"

    @Test
    fun notesListJoinsLocalItemsWithServerJobsAndPollsEvery30Seconds() {
        login()
        // The at values set the order: a at 3000, then b at 2000, then the server-only job with
        // mtime 1000.
        item("a", "周会.m4a", State.UPLOADED, at = 3000)
        item("b", "草稿.m4a", State.READY, at = 2000)
        reply("/api/jobs", jobs(job("录音/周会.m4a", title = "产品周会", oneline = "定了日期", todos = 2),
            job("导入/x1/访谈.mp3", "running", mtime = 1000),
            pipeline = JSONObject().put("ok", false).put("why", "转写机维护").put("pending", 3)))
        val b = notesTab()
        waitFor { b.list.adapter.count == 3 }
        assertEquals("Bearer t1", hits[0].getHeader("Authorization"))
        val r = (0..2).map { row(b, it) }
        // a shows the server title and summary. b is local and READY, so it has no summary and
        // offers upload. The running server-only job shows as queued with no action.
        assertEquals(listOf("产品周会|看纪要 ›|定了日期|看纪要", "草稿|未上传||上传并生成纪要", "访谈|排队中||"),
            r.map { "${it.title.text}|${it.state.text}|${it.oneline.text}|${it.action.text}" })
        // The server-only row's meta starts with its rel's top folder and ends by noting the phone
        // copy is gone.
        assertTrue(r[2].meta.text.startsWith("导入 · ") && r[2].meta.text.endsWith(" · 手机里已删除"))
        assertEquals("所有纪要里共 2 条待办", b.todoEntrySub.text.toString())
        // With pipeline ok false, the why text is shown in the hint line.
        assertTrue(b.netHint.text.startsWith("服务器转写暂停中：转写机维护。"))

        assertEquals(1, count("/api/jobs"))
        // Advancing the main looper clock by 30 s fires the next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { count("/api/jobs") == 2 }
    }

    @Test
    fun hintLineSaysLoginThenUnreachableServerThenLostLogin() {
        // No token is set, so the hint asks for login and no request is made.
        Prefs(app).apply { consented = true; loginSkipped = true; server = url }
        item("a", "草稿.m4a", State.READY)
        val b = notesTab()
        assertEquals(NotesFragment.LOGIN_HINT, b.netHint.text.toString())
        b.btnRefresh.performClick()
        b.netHint.performClick()
        // Both the refresh button and the hint line open AuthActivity.
        assertEquals(List(2) { AuthActivity::class.java.name }, List(2) { started() })
        assertEquals(0, count("/api/jobs"))

        // Port 1 on localhost refuses connections, so the hint reports an unreachable server while
        // the list keeps the local item.
        login("http://127.0.0.1:1")
        b.btnRefresh.performClick()
        waitFor { b.netHint.text.startsWith("暂时连不上服务器（") }
        assertTrue(b.netHint.text.endsWith("），下面是手机里的记录") && b.list.adapter.count == 1)

        login()
        // A 401 from /api/jobs clears the token and brings the login hint back.
        reply("/api/jobs", "{}", 401)
        b.btnRefresh.performClick()
        waitFor { b.netHint.text.toString() == NotesFragment.LOGIN_HINT }
        assertEquals("", Prefs(app).token)
    }

    @Test
    fun renameFromLongPressRenamesFileAndEntryKeepingTheExtension() {
        login()
        item("a", "会议.m4a", State.READY)
        val b = notesTab()
        longPress(b, 0, 0)
        // The rename dialog is prefilled with the name minus its extension, and the entered name
        // gets .m4a back.
        assertEquals("会议", edit().text.toString())
        edit().setText("[1042] 周会")
        press(BUTTON_POSITIVE)
        val it = Library.get("a")!!
        assertEquals("[1042] 周会.m4a" to "录音/[1042] 周会.m4a", it.name to it.rel)
        assertTrue(File(it.file).isFile && !File(app.filesDir, "recordings/会议.m4a").exists())
        assertEquals("已改名为「[1042] 周会.m4a」", toast())
        assertEquals("[1042] 周会", row(b, 0).title.text.toString())
    }

    @Test
    fun deleteFromLongPressRemovesFileSessionAndEntry() {
        login()
        val session = file("sessions/s1/part.pcm").parentFile!!
        // The item is given a session folder, which deleting must remove along with the file and
        // the entry.
        val rec = item("a", "会议.m4a", State.READY).copy(session = session.path).also { Library.upsert(it) }
        val b = notesTab()
        longPress(b, 0, 1)
        assertEquals("从手机删除「会议.m4a」？", title())
        assertEquals("这条录音还没上传，删了就找不回来了。", message())
        press(BUTTON_POSITIVE)
        assertEquals(emptyList<Any>(), Library.all())
        assertFalse(File(rec.file).exists() || session.exists())
        // With no entries left, the empty view is shown.
        assertEquals(View.VISIBLE, b.empty.visibility)
    }

    @Test
    fun renameAndDeleteRefuseBusyAndServerOnlyRowsAndSpareTheServerCopy() {
        login()
        val f = file("imports/imp/访谈.mp3")
        Library.upsert(item("imp", "访谈.mp3", State.UPLOADED, 4000).copy(kind = Kind.IMPORT, file = f.path))
        item("u", "旧名.m4a", State.UPLOADED, at = 3000)
        item("q", "排队.m4a", State.UPLOADING, at = 2000)
        reply("/api/jobs", jobs(job("录音/远端.m4a", "running", mtime = 1000)))
        val b = notesTab()
        // Order by time: the import at 4000, u at 3000, q at 2000 (uploading), then the
        // server-only job at 1000.
        waitFor { b.list.adapter.count == 4 }
        longPress(b, 2, 0)
        assertEquals(busy, toast())
        longPress(b, 3, 0)
        assertEquals("这条只在服务器上，手机里没有文件，不能改名", toast())
        longPress(b, 2, 1)
        assertEquals(busy, toast())
        longPress(b, 3, 1)
        // For a server-only row, delete opens a dialog rather than a toast.
        assertEquals("这条只在服务器上", title())

        longPress(b, 1, 0)
        assertTrue(message().startsWith("已上传的录音只改手机上的名字"))
        edit().setText("新名")
        press(BUTTON_POSITIVE)
        // For an uploaded item, rename changes only the local name and keeps the old rel.
        assertEquals("新名.m4a" to "录音/旧名.m4a", Library.get("u")!!.let { it.name to it.rel })

        longPress(b, 0, 1)
        assertEquals("只删除手机里的录音文件，服务器上的纪要不受影响。", message())
        press(BUTTON_POSITIVE)
        // Deleting the import removes its whole imports folder, and the message says the server
        // summary is kept.
        assertFalse(f.parentFile!!.exists())
        assertEquals(listOf("u", "q"), Library.all().map { it.id })
    }
}
