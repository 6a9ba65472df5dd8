package com.lanbevan.app.ui

import android.content.ClipboardManager
import android.content.Intent
import android.util.Base64
import android.view.View
import com.lanbevan.app.R
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.databinding.ActivitySummaryBinding
import com.lanbevan.app.databinding.ActivityTodosBinding
import com.lanbevan.app.databinding.FragmentNotesBinding
import com.lanbevan.app.databinding.ItemNoteBinding
import com.lanbevan.app.databinding.ItemTodoBinding
import com.lanbevan.app.ui.Kit.app
import com.lanbevan.app.ui.Kit.job
import com.lanbevan.app.ui.Kit.jobs
import com.lanbevan.app.ui.Kit.login
import com.lanbevan.app.ui.Kit.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 11 (summary) and 12 (to-dos), opened from the Notes tab against a served API. */
@RunWith(RobolectricTestRunner::class)
class SummaryTodoTest {
    private val srv = FakeServer()
    private val rel = "录音/周会.m4a"

    @After fun end() = srv.close()

    private fun notes() = FragmentNotesBinding.bind(
        Kit.main(R.id.tab_notes).supportFragmentManager.findFragmentByTag("notes")!!.requireView())

    private fun started(cls: Class<*>) = shadowOf(app).nextStartedActivity.also {
        assertEquals(cls.name, it.component!!.className)
    }

    private fun summary(i: Intent) =
        Kit.root(Robolectric.buildActivity(SummaryActivity::class.java, i).setup().get(), ActivitySummaryBinding::bind)

    private fun page(b: ActivitySummaryBinding) = shadowOf(b.web).lastLoadDataWithBaseURL?.data.orEmpty()

    private fun todos() =
        Kit.root(Robolectric.buildActivity(TodoActivity::class.java, started(TodoActivity::class.java)).setup().get(),
            ActivityTodosBinding::bind)

    private fun shown(b: ActivityTodosBinding) =
        (0 until b.list.adapter.count).map { b.list.adapter.getView(it, null, b.list).tag as ItemTodoBinding }

    private fun summaryReply(md: String) =
        srv.reply("/api/summary", JSONObject().put("title", "产品周会").put("markdown", md).toString())

    @Test
    fun summaryFromADoneRowShowsTheCachedCopyThenOffersTheServersUpdate() {
        login(srv.url)
        Kit.item("a", "周会.m4a", State.UPLOADED)
        srv.reply("/api/jobs", jobs(job(rel, title = "产品周会")))
        SummaryCache.put(app, "p1", rel, "产品周会", "# 产品周会\n\n旧的结论")
        summaryReply("# 产品周会\n\n## 待办\n- 新的结论")
        val n = notes()
        waitFor { n.list.adapter.count == 1 && n.list.adapter.getView(0, null, n.list).let { (it.tag as ItemNoteBinding).action.text == "看纪要" } }
        (n.list.adapter.getView(0, null, n.list).tag as ItemNoteBinding).action.performClick()
        val i = started(SummaryActivity::class.java)
        assertEquals("产品周会", i.getStringExtra("title"))

        val b = summary(i)
        waitFor { b.banner.visibility == View.VISIBLE }
        val q = srv.hits.last().requestUrl!!.queryParameter("rel")!!
        assertEquals(rel, String(Base64.decode(q, Base64.URL_SAFE)))
        assertTrue(page(b).contains("旧的结论"))
        assertEquals("服务器上的纪要有更新，点这里看新版 ›", b.banner.text.toString())
        b.banner.performClick()
        assertTrue(page(b).contains("新的结论"))
        assertEquals(View.GONE, b.banner.visibility)
        assertTrue(SummaryCache.get(app, "p1", rel)!!.markdown.contains("新的结论"))

        b.btnCopy.performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals("# 产品周会\n\n## 待办\n- 新的结论", clip.toString())
        assertEquals("已复制全文", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun summaryWithoutCacheShowsTheServersCopyAndFailuresSayWhy() {
        login(srv.url)
        val open = Intent(app, SummaryActivity::class.java).putExtra("rel", rel)
        summaryReply("# 产品周会\n\n第一版")
        val fresh = summary(open)
        waitFor { page(fresh).contains("第一版") }
        assertEquals("产品周会", fresh.title.text.toString())
        assertTrue(SummaryCache.has(app, "p1", rel))

        srv.reply("/api/summary", """{"error":"忙"}""", 500)
        val stale = summary(open)
        waitFor { stale.banner.visibility == View.VISIBLE }
        assertTrue(stale.banner.text.startsWith("⚠ 连不上服务器"))
        assertFalse(stale.banner.isClickable)
        assertTrue(page(stale).contains("第一版"))

        SummaryCache.clear(app)
        val none = summary(open)
        waitFor { none.title.text == "取不到纪要" }
        assertEquals("忙\n\n返回「记录」点「刷新」后再试。", none.hint.text.toString())
        assertNull(shadowOf(none.web).lastLoadDataWithBaseURL)
    }

    private fun todo(what: String, rel: String, title: String = "产品周会") = JSONObject().put("what", what)
        .put("who", "张三").put("when", "周五").put("rel", rel).put("title", title).put("time", "2026-01-05 10:00:00")

    @Test
    fun todosListFiltersKeepTicksAndOpenTheirSummary() {
        login(srv.url)
        srv.reply("/api/jobs", jobs())
        srv.reply("/api/todos", JSONObject().put("todos", JSONArray(listOf(
            todo("写方案", rel), todo("发邮件", rel), todo("订会议室", "", "")))).put("total", 5).put("truncated", true).toString())
        notes().todoEntry.performClick()
        val b = todos()
        waitFor { b.list.adapter.count == 3 }
        assertEquals("未完成 3 条 / 共 3 条  （服务器上共 5 条，这里显示最近的 3 条）", b.sub.text.toString())
        val first = shown(b)[0]
        assertEquals("负责人 张三 · 时限 周五", first.whowhen.text.toString())
        assertEquals("2026-01-05 10:00 · 产品周会", first.from.text.toString())
        first.check.performClick()
        assertEquals(listOf("发邮件", "订会议室"), shown(b).map { it.what.text.toString() })
        assertTrue(b.sub.text.startsWith("未完成 2 条 / 共 3 条"))

        b.chipDone.performClick()
        assertEquals(listOf("写方案"), shown(b).map { it.what.text.toString() })
        b.list.performItemClick(null, 0, 0)
        val s = started(SummaryActivity::class.java)
        assertEquals(rel to "产品周会", s.getStringExtra("rel") to s.getStringExtra("title"))
        b.chipAll.performClick()
        b.list.performItemClick(null, 2, 2)
        assertNull(shadowOf(app).nextStartedActivity)

        assertEquals(1, Prefs(app).todoDone().size)
        Kit.root(Robolectric.buildActivity(TodoActivity::class.java).setup().get(), ActivityTodosBinding::bind).also {
            waitFor { it.list.adapter.count == 2 }
            assertTrue(it.sub.text.startsWith("未完成 2 条 / 共 3 条"))
        }
    }

    @Test
    fun todosSayWhenLoggedOutFailingOrEmpty() {
        Prefs(app).server = srv.url
        fun open() = Kit.root(Robolectric.buildActivity(TodoActivity::class.java).setup().get(), ActivityTodosBinding::bind)
        assertTrue(open().hint.text.startsWith("还没登录。"))
        login(srv.url)
        srv.reply("/api/todos", """{"error":"数据库忙"}""", 503)
        open().also { waitFor { it.hint.text == "数据库忙\n\n稍后再试。" } }
        srv.reply("/api/todos", """{"todos":[]}""")
        open().also { waitFor { it.hint.text.startsWith("还没有待办。") } }
    }
}
