package com.lanbevan.app.ui

import android.content.ClipboardManager
import android.content.Intent
import android.util.Base64
import android.view.View
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.State
import com.lanbevan.app.databinding.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 11 (summary) and 12 (to-dos), opened from the Notes tab against a served API. */
@RunWith(RobolectricTestRunner::class)
class SummaryTodoTest : JobsBase() {
    private val rel = "录音/例会.m4a"

    private fun started(cls: Class<*>) =
        shadowOf(app).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }

    private fun summary(i: Intent) =
        ActivitySummaryBinding.bind(content(Robolectric.buildActivity(SummaryActivity::class.java, i).setup().get()))

    private fun page(b: ActivitySummaryBinding) = shadowOf(b.web).lastLoadDataWithBaseURL?.data.orEmpty()

    private fun todos(i: Intent = Intent(app, TodoActivity::class.java)) =
        ActivityTodosBinding.bind(content(Robolectric.buildActivity(TodoActivity::class.java, i).setup().get()))

    private fun shown(b: ActivityTodosBinding) = List(b.list.adapter.count) { b.list.adapter.getView(it, null, b.list).tag as ItemTodoBinding }
    private fun whats(b: ActivityTodosBinding) = shown(b).map { it.what.text.toString() }

    private fun summaryReply(md: String) = reply("/api/summary", JSONObject().put("title", "周会").put("markdown", md).toString())

    @Test
    fun summaryFromADoneRowShowsTheCachedCopyThenOffersTheServersUpdate() {
        login()
        item("a", "例会.m4a", State.UPLOADED)
        reply("/api/jobs", jobs(job(rel, title = "周会")))
        SummaryCache.put(app, "p1", rel, "周会", "# 周会\n\n旧的结论")
        val md = "# 周会\n\n## 待办\n- 新的结论"
        summaryReply(md)
        val n = notesTab()
        waitFor { row(n, 0).action.text == "看纪要" }
        row(n, 0).action.performClick()
        val i = started(SummaryActivity::class.java)

        val b = summary(i)
        waitFor { b.banner.visibility == View.VISIBLE }
        assertEquals(rel, String(Base64.decode(hits.last().requestUrl!!.queryParameter("rel"), Base64.URL_SAFE)))
        assertTrue(page(b).contains("旧的结论") && b.banner.text.startsWith("服务器上的纪要有更新"))
        b.banner.performClick()
        assertTrue(page(b).contains("新的结论") && b.banner.visibility == View.GONE)
        assertEquals(md, SummaryCache.get(app, "p1", rel)!!.markdown)

        b.btnCopy.performClick()
        assertEquals(md, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制全文", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun summaryWithoutCacheShowsTheServersCopyAndFailuresSayWhy() {
        login()
        val open = Intent(app, SummaryActivity::class.java).putExtra("rel", rel)
        summaryReply("# 周会\n\n第一版")
        val fresh = summary(open)
        waitFor { page(fresh).contains("第一版") }
        assertTrue(fresh.title.text == "周会" && SummaryCache.has(app, "p1", rel))

        reply("/api/summary", """{"error":"忙"}""", 500)
        val stale = summary(open)
        waitFor { stale.banner.visibility == View.VISIBLE }
        assertTrue(stale.banner.text.startsWith("⚠ 连不上服务器") && !stale.banner.isClickable && page(stale).contains("第一版"))

        SummaryCache.clear(app)
        val none = summary(open)
        waitFor { none.title.text == "取不到纪要" }
        assertEquals("忙\n\n返回「记录」点「刷新」后再试。", none.hint.text.toString())
        assertNull(shadowOf(none.web).lastLoadDataWithBaseURL)
    }

    private fun todo(what: String, rel: String, title: String = "周会") = JSONObject().put("what", what)
        .put("who", "张三").put("when", "周五").put("rel", rel).put("title", title).put("time", "2026-01-05 10:00:00")

    @Test
    fun todosListFiltersKeepTicksAndOpenTheirSummary() {
        login()
        reply("/api/jobs", jobs())
        reply("/api/todos", JSONObject().put("total", 5).put("truncated", true).put("todos",
            JSONArray(listOf(todo("写方案", rel), todo("发邮件", rel), todo("订会议室", "", "")))).toString())
        notesTab().todoEntry.performClick()
        val b = todos(started(TodoActivity::class.java))
        waitFor { b.list.adapter.count == 3 }
        assertEquals("未完成 3 条 / 共 3 条  （服务器上共 5 条，这里显示最近的 3 条）", b.sub.text.toString())
        val first = shown(b)[0]
        assertEquals("负责人 张三 · 时限 周五|2026-01-05 10:00 · 周会", "${first.whowhen.text}|${first.from.text}")
        first.check.performClick()
        assertEquals(listOf("发邮件", "订会议室"), whats(b))
        assertTrue(b.sub.text.startsWith("未完成 2 条 / 共 3 条"))

        b.chipDone.performClick()
        assertEquals(listOf("写方案"), whats(b))
        b.list.performItemClick(null, 0, 0)
        val s = started(SummaryActivity::class.java)
        assertEquals(rel to "周会", s.getStringExtra("rel") to s.getStringExtra("title"))
        b.chipAll.performClick()
        b.list.performItemClick(null, 2, 2)
        assertNull(shadowOf(app).nextStartedActivity)

        assertEquals(1, Prefs(app).todoDone().size)
        todos().also { again -> waitFor { whats(again) == listOf("发邮件", "订会议室") } }
    }
}
