/*
 * Caches summaries as one JSON file per (person, rel) pair in a private "summaries" directory,
 * named by a SHA-256 hash of both strings. get parses a file and refreshes its modification time,
 * so lastModified acts as the recency stamp. put writes through a dot-prefixed temp file and then
 * calls trim, which deletes the least recently touched files until both limits hold. stats and
 * trim skip dot-prefixed names, so temp files are never counted or evicted.
 */
package com.lanbevan.app.ui

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 总结结果本地缓存：按「账号目录 + 相对路径」寻址，存为应用私有目录下的 JSON 文件。
 * 大小受控：最多 [MAX_ENTRIES] 条 / [MAX_BYTES] 字节，超出按最近最少使用淘汰。
 */
object SummaryCache {

    private const val MAX_ENTRIES = 300
    private const val MAX_BYTES = 24L * 1024 * 1024

    data class Entry(val title: String, val markdown: String, val at: Long)

    private fun dir(ctx: Context): File =
        File(ctx.applicationContext.filesDir, "summaries").apply { mkdirs() }

    /**
     * The NUL separator keeps pairs such as ("ab","c") and ("a","bc") from hashing the same input.
     */
    private fun fileOf(ctx: Context, person: String, rel: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$person\u0000$rel".toByteArray(Charsets.UTF_8))
        // 32 digest bytes become a 64-character lowercase hex file name.
        val hex = digest.joinToString("") { "%02x".format(it) }
        return File(dir(ctx), "$hex.json")
    }

    fun get(ctx: Context, person: String, rel: String): Entry? {
        val f = fileOf(ctx, person, rel)
        if (!f.isFile) return null
        try {
            val o = JSONObject(f.readText(Charsets.UTF_8))
            // A missing or empty "md" field counts as a miss, but the file is left in place.
            val md = o.optString("md").takeIf { it.isNotEmpty() } ?: return null
            f.setLastModified(System.currentTimeMillis()) // 触碰 → LRU
            return Entry(o.optString("title"), md, o.optLong("at"))
        } catch (_: Exception) {
            // An unreadable or unparseable file is removed, so later lookups return a plain miss.
            runCatching { f.delete() }
            return null
        }
    }

    fun put(ctx: Context, person: String, rel: String, title: String, markdown: String) {
        // Empty markdown is never stored, which matches get treating an empty "md" as absent.
        if (markdown.isEmpty()) return
        val f = fileOf(ctx, person, rel)
        try {
            val json = JSONObject()
                .put("rel", rel).put("title", title).put("md", markdown)
                .put("at", System.currentTimeMillis())
                .toString()
            // 原子写：写临时文件再重命名，避免最终文件半写
            val tmp = File(f.parentFile, ".${f.name}.part")
            tmp.writeText(json, Charsets.UTF_8)
            if (!tmp.renameTo(f)) {
                tmp.copyTo(f, overwrite = true); tmp.delete()
            }
            // Any write failure is swallowed, and trim then runs after each successful write.
            trim(ctx)
        } catch (_: Exception) {
        }
    }

    /** 该 (person, rel) 是否已有缓存。 */
    fun has(ctx: Context, person: String, rel: String): Boolean =
        fileOf(ctx, person, rel).isFile

    fun clear(ctx: Context) {
        runCatching { dir(ctx).listFiles()?.forEach { it.delete() } }
    }

    /** (条数, 总字节) */
    fun stats(ctx: Context): Pair<Int, Long> {
        val files = dir(ctx).listFiles() ?: return 0 to 0L
        val list = files.filter { it.isFile && !it.name.startsWith(".") }
        return list.size to list.sumOf { it.length() }
    }

    /** 超 [MAX_ENTRIES] 条或 [MAX_BYTES] 字节时，从最久未碰的删起直到回到上限内。 */
    private fun trim(ctx: Context) {
        val files = dir(ctx).listFiles() ?: return
        val list = files.filter { it.isFile && !it.name.startsWith(".") }
        var count = list.size
        var bytes = list.sumOf { it.length() }
        if (count <= MAX_ENTRIES && bytes <= MAX_BYTES) return
        // Files are deleted oldest-touched first; with 302 files under the byte limit, only the
        // two oldest are deleted.
        for (f in list.sortedBy { it.lastModified() }) {
            if (count <= MAX_ENTRIES && bytes <= MAX_BYTES) break
            val len = f.length()
            // Count and bytes shrink only when a delete succeeds, so a file that cannot be deleted
            // is passed over for the next one.
            if (f.delete()) { count--; bytes -= len }
        }
    }
}
