/*
 * Helpers for the app's private filesDir: directory getters that create the directory on demand, a
 * free-space reading, collision-free file names, and deletion confined to filesDir.
 */
package com.lanbevan.app.data

import android.content.Context
import java.io.File

object Storage {

    /** 开始录音前要求的最低剩余空间 */
    const val MIN_FREE_TO_START = 200L shl 20   // 200 MB
    /** 录音中要求的最低剩余空间 */
    const val MIN_FREE_WHILE_RECORDING = 50L shl 20   // 50 MB

    /**
     * mkdirs runs on every call and its result is ignored, so an existing directory is fine.
     */
    fun sessionsDir(ctx: Context): File = File(ctx.filesDir, "sessions").apply { mkdirs() }
    fun recordingsDir(ctx: Context): File = File(ctx.filesDir, "recordings").apply { mkdirs() }
    fun importsDir(ctx: Context): File = File(ctx.filesDir, "imports").apply { mkdirs() }

    /**
     * Bytes usable by this app on the filesDir volume, meant for comparison with the MIN_FREE
     * constants.
     */
    fun freeBytes(ctx: Context): Long = ctx.filesDir.usableSpace

    /** 文件名撞了就追加 _2、_3。 */
    fun unique(dir: File, name: String): File {
        var f = File(dir, name)
        if (!f.exists()) return f
        // Requiring dot > 0 treats a leading-dot name as having no extension. ".part" becomes
        // ".part_2", while "rec.m4a" becomes "rec_2.m4a", then "rec_3.m4a".
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var i = 2
        while (true) {
            f = File(dir, "${base}_$i$ext")
            if (!f.exists()) return f
            i++
        }
    }

    /**
     * 删文件——只动本应用私有目录（filesDir）底下的，路径逃逸出去的一律不删。
     */
    fun deleteOwned(ctx: Context, path: String) {
        if (path.isEmpty()) return
        // canonicalFile resolves ".." and symlinks before the prefix check. Appending the
        // separator keeps both the root itself and siblings such as "files2" from matching.
        val root = ctx.filesDir.canonicalFile
        val target = File(path).canonicalFile
        if (!target.path.startsWith(root.path + File.separator)) return
        // Directories are deleted with all their contents.
        if (target.isDirectory) target.deleteRecursively() else target.delete()
    }
}
