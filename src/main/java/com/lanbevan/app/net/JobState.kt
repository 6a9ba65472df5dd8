package com.lanbevan.app.net

/** /api/jobs 中单个任务的状态。 */
data class JobState(
    val state: String,
    val note: String,
    val title: String,
    val time: String,
    val mtime: Long,
    val chars: Int,
    val hasSummary: Boolean,
    val oneline: String,
    val todos: Int,
)
