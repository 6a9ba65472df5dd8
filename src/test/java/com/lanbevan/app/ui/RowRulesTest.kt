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
    /** "title pill style action note", the row as the list shows it. */
    private fun row(s: State, j: JobState? = null, p: Snapshot? = null, error: String = "") = NoteRow.describe(
        Item("a", Kind.RECORD, "周会.m4a", 1, state = s, error = error, note = "备注"), j, p)
        .run { "$title $pill $pillStyle $action $note$oneline".trim() }

    private fun job(state: String, summary: Boolean = false) = JobState(state, "", "产品周会", "", 0, 0, summary, "一句话", 0)

    @Test
    fun localStatesGiveTheirPillNoteAndAction() {
        assertEquals(listOf("周会 录音中 BUSY NONE", "周会 整理中 BUSY NONE 录音被中断，正在整理已录下的部分",
            "周会 未上传 IDLE UPLOAD 备注", "周会 等待上传 BUSY NONE", "周会 上传中 BUSY NONE"),
            listOf(State.RECORDING, State.INTERRUPTED, State.READY, State.QUEUED, State.UPLOADING).map { row(it) })
        assertEquals("周会 整理中 BUSY NONE 停电了", row(State.INTERRUPTED, error = "停电了"))
        assertEquals("周会 上传失败 BAD RETRY 网络不通", row(State.FAILED, error = "网络不通"))
    }

    @Test
    fun uploadedRowsFollowTheServerJobThenThePipeline() {
        val paused = Snapshot(false, "GPU 故障", 0)
        fun up(j: JobState?, p: Snapshot? = paused) = row(State.UPLOADED, j, p)
        assertEquals("周会 已上传 BUSY NONE 已到服务器，但GPU 故障，转写暂停中；恢复后自动处理，录音不会丢", up(null))
        assertEquals("周会 已上传 BUSY NONE 服务器排队处理中，稍后点「刷新」看进度", up(null, null))
        assertEquals("产品周会 看纪要 › OK VIEW 一句话", up(job("done", true)))
        assertEquals("产品周会 已转写 OK NONE 纪要还在生成", up(job("done")))
        assertEquals("周会 处理失败 BAD NONE " + NoteRow.SERVER_FAILED_NOTE, up(job("failed")))
        assertEquals("周会 已跳过 IDLE NONE " + NoteRow.SERVER_SKIPPED_NOTE, up(job("skipped")))
        assertEquals("周会 排队中 BUSY NONE GPU 故障，转写暂停中；恢复后自动处理，录音不会丢", up(job("running")))
        assertEquals("周会 转写中 BUSY NONE 正在转成文字、生成纪要；服务器还有 4 份在排队，可能要等久一点", up(job("running"), Snapshot(true, "", 4)))
        assertEquals("周会 转写中 BUSY NONE 正在转成文字、生成纪要，通常几分钟到二十分钟", up(job("running"), Snapshot(true, "", 1)))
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
            定了 **上线** <b>
            - 一级
              - 二级
            ### 细节
            ## 待办
            | 事项 | 负责人 |
            |---|---|
            | 写方案 | 张三 |

            | 无表头 | 行 |
        """.trimIndent(), "备用")
        listOf("<div class=\"t\">产品周会</div>", "<div class=\"meta\"><div><b>时间</b>2026-01-05</div></div>",
            "<section id=\"s1\"><h2 style=\"border-left-color:#1F8878;",
            "<p>定了 <strong>上线</strong> &lt;b&gt;</p><ul><li>一级</li><ul><li>二级</li></ul></ul>",
            "<h3 id=\"s2\" style=\"border-left-color:#1F8878;", "<section id=\"s3\"><h2 style=\"border-left-color:#C0399A;",
            "<thead><tr><th style=\"background:#C0399A14;color:#C0399A\">事项</th>",
            "<tbody><tr><td>写方案</td><td>张三</td></tr></tbody></table></div>",
            "<table><tbody><tr><td>无表头</td><td>行</td></tr></tbody></table></div></div></section>",
            "var ids=[\"s1\",\"s2\",\"s3\"],names=[\"概要\",\"细节\",\"待办\"]", "<a href=\"#s2\" data-id=\"s2\" class=\"lv3\">",
        ).forEach { assertTrue(it, html.contains(it)) }
        assertTrue(MarkdownHtml.render("正文", "备用").let { it.contains(">备用</div>") && !it.contains("id=\"tocbtn\"") })
    }
}
