package com.lanbevan.app.ui

import com.lanbevan.app.data.Item
import com.lanbevan.app.data.Kind
import com.lanbevan.app.data.State
import com.lanbevan.app.net.JobState
import com.lanbevan.app.net.PipelineStatus.Snapshot
import com.lanbevan.app.ui.Kit.app
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: NoteRow's states, SummaryCache's trim, MarkdownHtml's sections and tables. */
@RunWith(RobolectricTestRunner::class)
class RowRulesTest {
    private fun item(state: State, error: String = "", note: String = "") =
        Item("a", Kind.RECORD, "周会.m4a", 1, state = state, error = error, note = note)

    private fun job(state: String, summary: Boolean = false, title: String = "") =
        JobState(state, "", title, "", 0, 0, summary, "一句话", 0)

    private fun row(v: RowView) = listOf(v.title, v.pill, v.pillStyle, v.note, v.oneline, v.action)

    @Test
    fun localStatesGiveTheirPillNoteAndAction() {
        val d = { s: State, e: String -> row(NoteRow.describe(item(s, e, "备注"), null)) }
        assertEquals(listOf("周会", "录音中", Pill.BUSY, "", "", RowAction.NONE), d(State.RECORDING, ""))
        assertEquals(listOf("周会", "整理中", Pill.BUSY, "录音被中断，正在整理已录下的部分", "", RowAction.NONE), d(State.INTERRUPTED, ""))
        assertEquals("停电了", d(State.INTERRUPTED, "停电了")[3])
        assertEquals(listOf("周会", "未上传", Pill.IDLE, "备注", "", RowAction.UPLOAD), d(State.READY, ""))
        assertEquals(listOf("等待上传", "上传中"), listOf(State.QUEUED, State.UPLOADING).map { d(it, "")[1] })
        assertEquals(listOf("周会", "上传失败", Pill.BAD, "网络不通", "", RowAction.RETRY), d(State.FAILED, "网络不通"))
    }

    @Test
    fun uploadedRowsFollowTheServerJobThenThePipeline() {
        val paused = Snapshot(false, "GPU 故障", 0)
        val d = { j: JobState?, p: Snapshot? -> row(NoteRow.describe(item(State.UPLOADED), j, p)) }
        assertEquals("已到服务器，但GPU 故障，转写暂停中；恢复后自动处理，录音不会丢", d(null, paused)[3])
        assertEquals(listOf("周会", "已上传", Pill.BUSY, "服务器排队处理中，稍后点「刷新」看进度", "", RowAction.NONE), d(null, null))
        assertEquals(listOf("产品周会", "看纪要 ›", Pill.OK, "", "一句话", RowAction.VIEW), d(job("done", true, "产品周会"), paused))
        assertEquals(listOf("周会", "已转写", Pill.OK, "纪要还在生成", "", RowAction.NONE), d(job("done"), null))
        assertEquals(listOf("处理失败", Pill.BAD, NoteRow.SERVER_FAILED_NOTE), d(job("failed"), paused).subList(1, 4))
        assertEquals(listOf("已跳过", Pill.IDLE, NoteRow.SERVER_SKIPPED_NOTE), d(job("skipped"), paused).subList(1, 4))
        assertEquals(listOf("排队中", "GPU 故障，转写暂停中；恢复后自动处理，录音不会丢"), d(job("running"), paused).let { listOf(it[1], it[3]) })
        assertEquals("正在转成文字、生成纪要；服务器还有 4 份在排队，可能要等久一点", d(job("running"), Snapshot(true, "", 4))[3])
        assertEquals("正在转成文字、生成纪要，通常几分钟到二十分钟", d(job("running"), Snapshot(true, "", 1))[3])
    }

    @Test
    fun cacheTrimDropsTheLeastRecentlyReadEntriesFirst() {
        val dir = File(app.filesDir, "summaries")
        fun put(rel: String, md: String, at: Long) {
            val before = dir.listFiles().orEmpty().toSet()
            SummaryCache.put(app, "p", rel, "", md)
            (dir.listFiles()!!.toSet() - before).single().setLastModified(at)
        }
        put("old", "# old", 1_000_000)
        put("read", "# read", 2_000_000)
        put("newer", "# newer", 3_000_000)
        assertNotNull(SummaryCache.get(app, "p", "old"))
        for (i in 1..298) SummaryCache.put(app, "p", "r$i", "", "# $i")
        assertEquals(300, SummaryCache.stats(app).first)
        assertEquals(listOf(true, false, true), listOf("old", "read", "newer").map { SummaryCache.has(app, "p", it) })

        SummaryCache.clear(app)
        val big = "x".repeat(13 shl 20)
        put("a", big, 1_000_000)
        SummaryCache.put(app, "p", "b", "", big)
        assertEquals(listOf(false, true), listOf("a", "b").map { SummaryCache.has(app, "p", it) })
    }

    @Test
    fun markdownBecomesTitledSectionsWithTocListsAndTables() {
        val html = MarkdownHtml.render("""
            # 产品周会
            - 时间：2026-01-05
            ---
            ## 概要
            定了 **上线** 日期 <b>
            - 一级
              - 二级
            ### 细节
            ## 待办
            | 事项 | 负责人 |
            |---|---|
            | 写方案 | 张三 |

            | 无表头 | 行 |
        """.trimIndent(), "备用标题")
        assertTrue(html.contains("<div class=\"hero\"><div class=\"t\">产品周会</div>"))
        assertTrue(html.contains("<div class=\"meta\"><div><b>时间</b>2026-01-05</div></div>"))
        assertTrue(html.contains("<section id=\"s1\"><h2 style=\"border-left-color:#1F8878;"))
        assertTrue(html.contains("<p>定了 <strong>上线</strong> 日期 &lt;b&gt;</p><ul><li>一级</li><ul><li>二级</li></ul></ul>"))
        assertTrue(html.contains("<h3 id=\"s2\" style=\"border-left-color:#1F8878;"))
        assertTrue(html.contains("<section id=\"s3\"><h2 style=\"border-left-color:#C0399A;"))
        assertTrue(html.contains("<thead><tr><th style=\"background:#C0399A14;color:#C0399A\">事项</th>"))
        assertTrue(html.contains("<tbody><tr><td>写方案</td><td>张三</td></tr></tbody></table></div>"))
        assertTrue(html.contains("<div class=\"scroll\"><table><tbody><tr><td>无表头</td><td>行</td></tr></tbody></table></div></div></section>"))
        assertTrue(html.contains("var ids=[\"s1\",\"s2\",\"s3\"],names=[\"概要\",\"细节\",\"待办\"]"))
        assertTrue(html.contains("<a href=\"#s2\" data-id=\"s2\" class=\"lv3\">"))
        assertTrue(MarkdownHtml.render("正文", "备用标题").let { it.contains(">备用标题</div>") && !it.contains("id=\"tocbtn\"") })
    }
}
