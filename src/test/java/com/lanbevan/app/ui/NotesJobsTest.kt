package com.lanbevan.app.ui

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.lanbevan.app.R
import com.lanbevan.app.data.Kind
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.databinding.FragmentNotesBinding
import com.lanbevan.app.databinding.ItemNoteBinding
import com.lanbevan.app.ui.Kit.app
import com.lanbevan.app.ui.Kit.dialog
import com.lanbevan.app.ui.Kit.file
import com.lanbevan.app.ui.Kit.idle
import com.lanbevan.app.ui.Kit.item
import com.lanbevan.app.ui.Kit.job
import com.lanbevan.app.ui.Kit.jobs
import com.lanbevan.app.ui.Kit.login
import com.lanbevan.app.ui.Kit.message
import com.lanbevan.app.ui.Kit.pick
import com.lanbevan.app.ui.Kit.press
import com.lanbevan.app.ui.Kit.title
import com.lanbevan.app.ui.Kit.waitFor
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 6 (notes list), 8 (rename) and 9 (delete), from the Notes tab against a served /api/jobs. */
@RunWith(RobolectricTestRunner::class)
class NotesJobsTest {
    private val srv = FakeServer()

    @After fun end() = srv.close()

    private fun open() = FragmentNotesBinding.bind(
        Kit.main(R.id.tab_notes).supportFragmentManager.findFragmentByTag("notes")!!.requireView())

    private fun rows(b: FragmentNotesBinding) =
        (0 until b.list.adapter.count).map { b.list.adapter.getView(it, null, b.list).tag as ItemNoteBinding }

    private fun longPress(b: FragmentNotesBinding, i: Int) {
        b.list.onItemLongClickListener.onItemLongClick(b.list, null, i, i.toLong())
        idle()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun notesListJoinsLocalItemsWithServerJobsAndPollsEvery30Seconds() {
        login(srv.url)
        item("a", "周会.m4a", State.UPLOADED, at = 3000)
        item("b", "草稿.m4a", State.READY, at = 2000)
        srv.reply("/api/jobs", jobs(
            job("录音/周会.m4a", title = "产品周会", oneline = "定了上线日期", todos = 2),
            job("导入/x1/访谈.mp3", "running", mtime = 1000),
            pipeline = JSONObject().put("ok", false).put("why", "转写机维护").put("pending", 3)))
        val b = open()
        waitFor { b.list.adapter.count == 3 }
        assertEquals("Bearer t1", srv.hits[0].getHeader("Authorization"))
        val r = rows(b)
        assertEquals(listOf("产品周会", "草稿", "访谈"), r.map { it.title.text.toString() })
        assertEquals(listOf("看纪要 ›", "未上传", "排队中"), r.map { it.state.text.toString() })
        assertEquals("定了上线日期", r[0].oneline.text.toString())
        assertEquals("上传并生成纪要", r[1].action.text.toString())
        assertTrue(r[2].meta.text.startsWith("导入 · ") && r[2].meta.text.endsWith(" · 手机里已删除"))
        assertEquals("所有纪要里共 2 条待办", b.todoEntrySub.text.toString())
        assertTrue(b.netHint.text.startsWith("服务器转写暂停中：转写机维护。"))

        assertEquals(1, srv.count("/api/jobs"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { srv.count("/api/jobs") == 2 }
    }

    @Test
    fun hintLineSaysLoginThenUnreachableServerThenLostLogin() {
        Prefs(app).apply { consented = true; loginSkipped = true; server = srv.url }
        item("a", "草稿.m4a", State.READY)
        val b = open()
        assertEquals(NotesFragment.LOGIN_HINT, b.netHint.text.toString())
        b.btnRefresh.performClick()
        assertEquals(AuthActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        b.netHint.performClick()
        assertEquals(AuthActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(0, srv.count("/api/jobs"))

        login("http://127.0.0.1:1")
        b.btnRefresh.performClick()
        waitFor { b.netHint.text.startsWith("暂时连不上服务器（") }
        assertTrue(b.netHint.text.endsWith("），下面是手机里的记录"))
        assertEquals(1, b.list.adapter.count)

        login(srv.url)
        srv.reply("/api/jobs", """{"error":"令牌过期"}""", 401)
        b.btnRefresh.performClick()
        waitFor { b.netHint.text.toString() == NotesFragment.LOGIN_HINT }
        assertEquals("", Prefs(app).token)
    }

    @Test
    fun renameFromLongPressRenamesFileAndEntryKeepingTheExtension() {
        login(srv.url)
        item("a", "会议.m4a", State.READY)
        val b = open()
        longPress(b, 0)
        pick(0)
        val edit = Kit.find<EditText>(dialog().window!!.decorView)!!
        assertEquals("会议", edit.text.toString())
        edit.setText("[1042] 周会")
        press(BUTTON_POSITIVE)
        val it = Library.get("a")!!
        assertEquals("[1042] 周会.m4a", it.name)
        assertEquals("录音/[1042] 周会.m4a", it.rel)
        assertTrue(File(it.file).isFile)
        assertFalse(File(app.filesDir, "recordings/会议.m4a").exists())
        assertEquals("已改名为「[1042] 周会.m4a」", toast())
        assertEquals("[1042] 周会", rows(b)[0].title.text.toString())
    }

    @Test
    fun renameRefusesBusyAndServerOnlyRowsAndKeepsAnUploadedRel() {
        login(srv.url)
        item("q", "排队.m4a", State.QUEUED, at = 3000)
        item("u", "旧名.m4a", State.UPLOADED, at = 2000)
        srv.reply("/api/jobs", jobs(job("录音/远端.m4a", "running", mtime = 1000)))
        val b = open()
        waitFor { b.list.adapter.count == 3 }
        longPress(b, 0); pick(0)
        assertEquals("正在录音、上传或整理中的，先等它完成", toast())
        longPress(b, 2); pick(0)
        assertEquals("这条只在服务器上，手机里没有文件，不能改名", toast())
        longPress(b, 1); pick(0)
        assertTrue(message().startsWith("已上传的录音只改手机上的名字"))
        Kit.find<EditText>(dialog().window!!.decorView)!!.setText("新名")
        press(BUTTON_POSITIVE)
        assertEquals("新名.m4a", Library.get("u")!!.name)
        assertEquals("录音/旧名.m4a", Library.get("u")!!.rel)
    }

    @Test
    fun deleteFromLongPressRemovesFileSessionAndEntry() {
        login(srv.url)
        val session = file("sessions/s1/part.pcm").parentFile!!
        val rec = item("a", "会议.m4a", State.READY).copy(session = session.path).also { Library.upsert(it) }
        val b = open()
        longPress(b, 0); pick(1)
        assertEquals("从手机删除「会议.m4a」？", title())
        assertEquals("这条录音还没上传，删了就找不回来了。", message())
        press(BUTTON_POSITIVE)
        assertNull(Library.get("a"))
        assertFalse(File(rec.file).exists() || session.exists())
        assertEquals(0, b.list.adapter.count)
        assertEquals(View.VISIBLE, b.empty.visibility)
    }

    @Test
    fun deleteKeepsBusyAndServerOnlyRowsAndRemovesAnImportFolder() {
        login(srv.url)
        val f = file("imports/imp/访谈.mp3")
        Library.upsert(Kit.item("imp", "访谈.mp3", State.UPLOADED, at = 3000, rel = "导入/imp/访谈.mp3")
            .copy(kind = Kind.IMPORT, file = f.path))
        item("u", "上传中.m4a", State.UPLOADING, at = 2000)
        srv.reply("/api/jobs", jobs(job("录音/远端.m4a", "running", mtime = 1000)))
        val b = open()
        waitFor { b.list.adapter.count == 3 }
        longPress(b, 0); pick(1)
        assertEquals("只删除手机里的录音文件，服务器上的纪要不受影响。", message())
        press(BUTTON_POSITIVE)
        assertFalse(f.parentFile!!.exists())
        assertEquals(2, b.list.adapter.count)
        longPress(b, 0); pick(1)
        assertEquals("正在录音、上传或整理中的，先等它完成", toast())
        longPress(b, 1); pick(1)
        assertEquals("这条只在服务器上", title())
        assertEquals(listOf("u"), Library.all().map { it.id })
    }
}
