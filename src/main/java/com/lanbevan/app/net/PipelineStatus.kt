package com.lanbevan.app.net

import org.json.JSONObject

/**
 * 服务器转写流水线的最近状态，由 Api.jobs 顺手记下，NotesFragment 和 NoteRow 读。
 */
object PipelineStatus {

    /** ok false means transcription is paused for [why]; [pending] jobs wait on the server. */
    data class Snapshot(val ok: Boolean, val why: String, val pending: Int)

    /** The last snapshot seen; null when the last /api/jobs had no "pipeline" object. */
    @Volatile
    var last: Snapshot? = null
        private set

    /** Reads the "pipeline" object of /api/jobs: a missing ok counts as true. */
    fun update(o: JSONObject?) {
        last = o?.let {
            val ok = it.optBoolean("ok", true)
            val why = if (it.isNull("why")) "" else it.optString("why").trim()
            // A pause with no reason still needs words for the hint lines.
            Snapshot(ok, why.ifEmpty { if (ok) "" else "服务器在维护" }, it.optInt("pending").coerceAtLeast(0))
        }
    }
}
