/*
 * Imports audio that other apps share into the local library. describe builds an Incoming record
 * from the content resolver's metadata. importAll then runs each record through checks on source,
 * format, duplicates, size and free space before copying it into its own directory under the
 * imports folder. copyBounded enforces the size cap while copying, so it also covers files whose
 * size was unknown. Each record ends up in exactly one of the four Outcome lists.
 */
package com.lanbevan.app.imports

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Item
import com.lanbevan.app.data.Kind
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Storage
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * 把别的应用分享来的音频导入本地库：检查来源、格式、重名、大小与手机空间，
 * 复制落地、量时长后入库。
 */
object Importer {
    private const val TAG = "Importer"

    /**
     * size is -1 when the provider reports none, and mtime is 0 when there is no last_modified
     * value; importAll treats both as unknown.
     */
    data class Incoming(val uri: Uri, val name: String, val size: Long,
                        val mtime: Long, val mime: String?)

    data class Outcome(
        val added: List<Item>,           // 已入库的
        val unsupported: List<String>,   // 格式不支持的
        val duplicates: List<String>,    // 同名同大小已在库里的
        val failed: List<String>,        // 失败的，附原因
    )

    /**
     * Tests can change this cap. It bounds both the declared-size check and the byte count during
     * copying.
     */
    @VisibleForTesting
    internal var maxBytes = 500L * 1024 * 1024   // 服务器单文件上限 500MB

    /** 只收 content 来源。 */
    fun isAcceptable(uri: Uri): Boolean =
        uri.scheme.equals("content", true)

    /** 从分享来的 uri 解出文件名 / 大小 / 修改时间。 */
    fun describe(ctx: Context, uri: Uri): Incoming {
        // These defaults stay when the query throws, returns null or has no row, because
        // runCatching swallows the error.
        var name = ""
        var size = -1L
        var mtime = 0L
        runCatching {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (ni >= 0) name = c.getString(ni) ?: ""
                    val si = c.getColumnIndex(OpenableColumns.SIZE)
                    if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                    val mi = c.getColumnIndex("last_modified")
                    if (mi >= 0 && !c.isNull(mi)) mtime = c.getLong(mi)
                }
            }
        }
        // Falls back to the last path segment, so a name is still attempted when the query gave
        // none.
        if (name.isEmpty()) name = uri.lastPathSegment?.substringAfterLast('/') ?: ""
        val mime = runCatching { ctx.contentResolver.getType(uri) }.getOrNull()
        return Incoming(uri, name, size, mtime, mime)
    }

    /** 落地的文件名：按原名生成安全文件名，扩展名参考 mime。 */
    fun fileNameFor(inc: Incoming): String =
        Naming.safeName(inc.name, Naming.extForMime(inc.mime))

    /** 复制，累计字节超过 limit 就中止。 */
    private fun copyBounded(src: InputStream, dst: OutputStream, limit: Long) {
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = src.read(buf)
            if (n < 0) break
            total += n
            // The check runs before the write, so the chunk that crosses the limit is never
            // written. A file one byte over 500 MB fails on its last read. The
            // IllegalStateException is caught by importAll, which shows its message.
            if (total > limit) {
                error("超过 ${limit / 1048576} MB，服务器不收，未导入")
            }
            dst.write(buf, 0, n)
        }
    }

    /**
     * 整批导入。每条：来源 → 格式 → 重名 → 大小 → 空间 → 复制 → 时长 → 入库。
     */
    fun importAll(ctx: Context, incoming: List<Incoming>,
                  onProgress: (done: Int, total: Int) -> Unit): Outcome {
        val added = mutableListOf<Item>()
        val unsupported = mutableListOf<String>()
        val duplicates = mutableListOf<String>()
        val failed = mutableListOf<String>()

        // Progress is reported before each item is processed, so the first call is (1, n) and the
        // last call comes before the last item finishes.
        incoming.forEachIndexed { i, inc ->
            onProgress(i + 1, incoming.size)
            val fileName = fileNameFor(inc)
            // 非 content 来源直接记为失败
            if (!isAcceptable(inc.uri)) { failed += fileName + "（来源不受支持）"; return@forEachIndexed }
            // 1. 格式：不支持的提前说清
            if (!Naming.isSupported(fileName)) {
                unsupported += inc.name.ifEmpty { fileName }
                return@forEachIndexed
            }
            // 2. 重名：同名同大小视作同一条，不重复导入
            if (inc.size > 0 && Library.all().any {
                    it.kind == Kind.IMPORT && it.name == fileName && it.bytes == inc.size
                }) {
                duplicates += fileName
                return@forEachIndexed
            }
            // 3. 超过服务器上限的提前挡住
            if (inc.size > maxBytes) {
                failed += fileName + "（超过 ${maxBytes / 1048576} MB，服务器不收）"
                return@forEachIndexed
            }
            // 4. 手机空间不足（另留 50MB 余量）
            if (inc.size > 0 && Storage.freeBytes(ctx) < inc.size + 50L * 1024 * 1024) {
                failed += fileName + "（手机空间不足）"
                return@forEachIndexed
            }
            // 5. 落地 + 量时长 + 入库
            val id = UUID.randomUUID().toString().replace("-", "")
            val dir = File(Storage.importsDir(ctx), id)
            dir.mkdirs()
            val dst = File(dir, fileName)
            try {
                val input = ctx.contentResolver.openInputStream(inc.uri)
                    ?: error("打不开")
                input.use { src -> FileOutputStream(dst).use { out -> copyBounded(src, out, maxBytes) } }
                // This runs after both streams are closed, so the length counts every written
                // byte.
                if (dst.length() == 0L) error("文件是空的")
                val item = Item(
                    id = id, kind = Kind.IMPORT, name = fileName,
                    createdAt = if (inc.mtime > 0) inc.mtime else System.currentTimeMillis(),
                    durationMs = durationOf(dst), bytes = dst.length(),
                    file = dst.absolutePath,
                    rel = Naming.relForImport(id, fileName),
                    state = State.READY,
                )
                Library.upsert(item)
                added += item
            } catch (e: Exception) {
                Log.w(TAG, "导入失败 $fileName", e)
                // Deletes the whole per-item directory, so a partial copy is removed after any
                // failure in the try, including one from Library.upsert.
                Storage.deleteOwned(ctx, dir.absolutePath)
                failed += fileName + "（" + (e.message ?: "读取失败") + "）"
            }
        }
        return Outcome(added, unsupported, duplicates, failed)
    }

    /** 读音频时长（毫秒），读不出返回 0。 */
    private fun durationOf(f: File): Long {
        val mr = MediaMetadataRetriever()
        return try {
            mr.setDataSource(f.absolutePath)
            // Missing or non-numeric duration metadata also yields 0.
            mr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            0L
        } finally {
            // release is wrapped so that a failure there never replaces the returned duration.
            runCatching { mr.release() }
        }
    }
}
