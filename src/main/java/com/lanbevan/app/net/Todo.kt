package com.lanbevan.app.net

import java.security.MessageDigest

/**
 * 纪要里的一条待办（GET /api/todos）。[rel] 是它所在纪要的服务器路径，[time] 是那次会议的时间。
 */
data class Todo(
    val what: String,
    val who: String,
    val whenText: String,
    val rel: String,
    val title: String,
    val time: String,
) {
    /**
     * Local identity for ticking (Prefs.todoDone): built from the summary's rel and the to-do's
     * own columns, so it stays the same across fetches and differs between two to-dos of one
     * summary. The title and time are left out; a regenerated title keeps the tick.
     */
    val key: String = MessageDigest.getInstance("SHA-256")
        .digest(listOf(rel, what, who, whenText).joinToString("\u0000") { it.trim() }.toByteArray(Charsets.UTF_8))
        .take(16).joinToString("") { "%02x".format(it) }
}

/** One fetch of to-dos: [total] on the server, [truncated] when [items] holds only part of them. */
data class TodoPage(val items: List<Todo>, val total: Int, val truncated: Boolean)
