package com.lanbevan.app.ui

import com.lanbevan.app.data.*
import com.lanbevan.app.net.JobState
import com.lanbevan.app.net.PipelineStatus.Snapshot
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on: NoteRow's states, SummaryCache's trim, MarkdownHtml's sections and tables. */
@RunWith(RobolectricTestRunner::class)
class RowRulesTest {
    private fun row(s: State, j: JobState? = null, p: Snapshot? = null, error: String = "") = NoteRow.describe(
        Item("a", Kind.RECORD, "周会.m4a", 1, state = s, error = error, note = "备注"), j, p)
        .run { "$title $pill $pillStyle $action $note$oneline".trim() }

    private fun job(state: String, summary: Boolean = false) = JobState(state, "", "产品周会", "", 0, 0, summary, "一句话", 0)

    @Test
    fun localStatesGiveTheirPillNoteAndAction() {
        assertEquals(listOf("周会 录音中 BUSY NONE", "周会 整理中 BUSY NONE 停电了", "周会 未上传 IDLE UPLOAD 备注",
            "周会 等待上传 BUSY NONE", "周会 上传中 BUSY NONE", "周会 上传失败 BAD RETRY 停电了"),
            listOf(State.RECORDING, State.INTERRUPTED, State.READY, State.QUEUED, State.UPLOADING, State.FAILED)
                .map { row(it, error = "停电了") })
        assertTrue(row(State.INTERRUPTED).endsWith("NONE 录音被中断，正在整理已录下的部分"))
    }

    @Test
    fun uploadedRowsFollowTheServerJobThenThePipeline() {
        val paused = Snapshot(false, "GPU 坏了", 0)
        fun up(j: JobState?, p: Snapshot? = paused) = row(State.UPLOADED, j, p).substringBefore('，')
        assertEquals(listOf("周会 已上传 BUSY NONE 已到服务器", "周会 已上传 BUSY NONE 服务器排队处理中",
            "产品周会 看纪要 › OK VIEW 一句话", "产品周会 已转写 OK NONE 纪要还在生成", "周会 处理失败 BAD NONE 服务器处理这条录音时出错了",
            "周会 已跳过 IDLE NONE 录音太短或没有能转写的内容", "周会 排队中 BUSY NONE GPU 坏了",
            "周会 转写中 BUSY NONE 正在转成文字、生成纪要；服务器还有 4 份在排队", "周会 转写中 BUSY NONE 正在转成文字、生成纪要"),
            listOf(up(null), up(null, null), up(job("done", true)), up(job("done")), up(job("failed")), up(job("skipped")),
                up(job("running")), up(job("running"), Snapshot(true, "", 4)), up(job("running"), Snapshot(true, "", 1))))
        assertTrue(row(State.UPLOADED, null, paused).startsWith("周会 已上传 BUSY NONE 已到服务器，但GPU 坏了，转写暂停中"))
    }

    @Test
    fun cacheTrimDropsTheLeastRecentlyReadEntriesFirst() {
        val app = RuntimeEnvironment.getApplication()
        val dir = File(app.filesDir, "summaries")
        fun put(rel: String, md: String, at: Long) {
            val before = dir.listFiles().orEmpty().toSet()
            SummaryCache.put(app, "p", rel, "", md)
            (dir.listFiles()!!.toSet() - before).single().setLastModified(at)
        }
        put("old", "# old", 1_000_000)
        put("read", "# read", 2_000_000)
        assertNotNull(SummaryCache.get(app, "p", "old"))
        for (i in 1..299) SummaryCache.put(app, "p", "r$i", "", "# $i")
        assertEquals(300, SummaryCache.stats(app).first)
        assertEquals(listOf(true, false), listOf("old", "read").map { SummaryCache.has(app, "p", it) })

        SummaryCache.clear(app)
        val big = "x".repeat(13 shl 20)
        put("a", big, 1_000_000)
        SummaryCache.put(app, "p", "b", "", big)
        assertEquals(listOf(false, true), listOf("a", "b").map { SummaryCache.has(app, "p", it) })
    }

    @Test
    fun markdownBecomesTitledSectionsWithTocListsAndTables() {
        val html = MarkdownHtml.render("# 周会\n- 时间：1月5日\n---\n## 概要\n**定了** <b>\n- 一\n  - 二\n### 细节\n" +
            "## 待办\n| 事项 | 人 |\n|---|---|\n| 写 | 张 |\n\n| 无头 |", "备用")
        listOf("""<div class="t">周会</div>""", """<div class="meta"><div><b>时间</b>1月5日</div></div>""",
            """<section id="s1"><h2 style="border-left-color:#1F8878;""",
            "<p><strong>定了</strong> &lt;b&gt;</p><ul><li>一</li><ul><li>二</li></ul></ul>",
            """<h3 id="s2" style="border-left-color:#1F8878;""", """<section id="s3"><h2 style="border-left-color:#C0399A;""",
            """<thead><tr><th style="background:#C0399A14;color:#C0399A">事项</th>""",
            "<tbody><tr><td>写</td><td>张</td></tr></tbody></table></div>",
            "<table><tbody><tr><td>无头</td></tr></tbody></table></div></div></section>",
            """var ids=["s1","s2","s3"],names=["概要","细节","待办"]""", """<a href="#s2" data-id="s2" class="lv3">""",
        ).forEach { assertTrue(it, html.contains(it)) }
    }
}
