/*
 * Turns one local recording Item, plus an optional server JobState and pipeline Snapshot, into the
 * RowView for a single list row. describe branches on the local state, and only UPLOADED passes to
 * uploaded, which uses the server data. uploaded checks its cases in a fixed priority: paused with
 * no job, no job, done with or without summary, failed, skipped, paused with a job, backlog, and
 * finally a generic in-progress line.
 */
package com.lanbevan.app.ui

import com.lanbevan.app.data.Item
import com.lanbevan.app.data.State
import com.lanbevan.app.net.JobState
import com.lanbevan.app.net.PipelineStatus

/**
 * 把本地录音的状态 + 服务器同步来的处理进度，换成列表里一行要显示的文字。
 */
object NoteRow {

    const val SERVER_FAILED_NOTE = "服务器处理这条录音时出错了，我们会尽快处理。"
    const val SERVER_SKIPPED_NOTE = "录音太短或没有能转写的内容，已跳过。"

    /**
     * job and pipeline are only read in the UPLOADED branch, so for every other state they may be
     * null or stale without effect.
     */
    fun describe(item: Item, job: JobState?, pipeline: PipelineStatus.Snapshot? = null): RowView {
        // 列表里不展示扩展名
        val base = item.name.substringBeforeLast('.')
        // Shared shape for in-progress rows: BUSY pill, empty second text, and no tap action.
        fun pill(state: String, note: String = "") = RowView(base, state, Pill.BUSY, note, "", RowAction.NONE)

        return when (item.state) {
            State.RECORDING -> pill("录音中")
            // A stored error takes priority; the fixed sentence appears only when item.error is
            // empty.
            State.INTERRUPTED -> pill("整理中", item.error.ifEmpty { "录音被中断，正在整理已录下的部分" })

            // The only state whose row offers UPLOAD; its note comes from the item itself.
            State.READY -> RowView(base, "未上传", Pill.IDLE, item.note,
                    "", RowAction.UPLOAD)

            State.QUEUED -> pill("等待上传")
            State.UPLOADING -> pill("上传中")
            // FAILED is the only local state that gets RETRY.
            State.FAILED -> RowView(base, "上传失败", Pill.BAD, item.error,
                    "", RowAction.RETRY)

            State.UPLOADED -> uploaded(base, job, pipeline)
        }
    }

    /**
     * when takes the first match, so order decides the result; for example, a failed job while the
     * pipeline is paused shows the failure, because that check comes before the pause check.
     */
    private fun uploaded(base: String, job: JobState?, p: PipelineStatus.Snapshot?): RowView = when {
        // 还没拿到服务器的任务：先看转写是否暂停，再退回通用句
        job == null && p != null && !p.ok -> RowView(base, "已上传", Pill.BUSY,
            "已到服务器，但${p.why}，转写暂停中；恢复后自动处理，录音不会丢",
            "", RowAction.NONE)

        job == null -> RowView(base, "已上传", Pill.BUSY, "服务器排队处理中，稍后点「刷新」看进度",
                "", RowAction.NONE)
        // Only a finished job with a summary offers VIEW and shows job.oneline; the server title
        // replaces the file name unless it is empty.
        job.state == "done" && job.hasSummary -> RowView(
            job.title.ifEmpty { base }, "看纪要 ›",
            Pill.OK, "", job.oneline, RowAction.VIEW)
        job.state == "done" -> RowView(job.title.ifEmpty { base }, "已转写", Pill.OK,
            "纪要还在生成", "", RowAction.NONE)
        job.state == "failed" -> RowView(base, "处理失败", Pill.BAD, SERVER_FAILED_NOTE,
            "", RowAction.NONE)
        // skipped：自动跳过（太短/空），和「处理失败」不是一回事，说人话别当报错
        job.state == "skipped" -> RowView(base, "已跳过", Pill.IDLE, SERVER_SKIPPED_NOTE,
            "", RowAction.NONE)
        // 转写暂停：即使已有 job 也要明示，不能干等
        p != null && !p.ok -> RowView(base, "排队中", Pill.BUSY,
            "${p.why}，转写暂停中；恢复后自动处理，录音不会丢",
            "", RowAction.NONE)
        // 处理中时看排队：后面有积压就坦白告诉用户可能要等
        p != null && p.pending > 1 -> RowView(base, "转写中", Pill.BUSY,
            "正在转成文字、生成纪要；服务器还有 ${p.pending} 份在排队，可能要等久一点",
            "", RowAction.NONE)
        else -> RowView(base, "转写中", Pill.BUSY, "正在转成文字、生成纪要，通常几分钟到二十分钟",
            "", RowAction.NONE)
    }
}
