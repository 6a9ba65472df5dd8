/*
 * Renames a local item. blocker gates the request, and Naming.renamed builds the target name. The
 * disk file is moved first, to a name that does not collide, via Storage.unique. Then the Library
 * entry is updated with the final name, path and, for items not yet uploaded, a rebuilt rel. Every
 * refusal comes back as Result.failure carrying a message for the user.
 */
package com.lanbevan.app.data

import com.lanbevan.app.core.Naming
import java.io.File

/**
 * 条目改名：只动还在本机、不在录音/上传中的条目。
 * 新名字由 Naming.renamed 生成；磁盘文件和清单条目一起改。
 */
object Renamer {

    /** 为啥改不了的说法；null 表示可以改名。 */
    fun blocker(item: Item): String? = when {
        // Ids with this prefix have no local file.
        item.id.startsWith("remote:") -> "这条只在服务器上，手机里没有文件，不能改名"
        // Four states are blocked; READY, UPLOADED and FAILED may be renamed.
        item.state in setOf(State.RECORDING, State.QUEUED, State.UPLOADING, State.INTERRUPTED) -> "正在录音、上传或整理中的，先等它完成"
        else -> null
    }

    /** 改名——返回生效的名字。 */
    fun rename(item: Item, newStem: String): Result<String> {
        blocker(item)?.let { return Result.failure(IllegalStateException(it)) }
        val newName = Naming.renamed(item.name, newStem)
        // An unchanged name succeeds without touching the disk or the list.
        if (newName == item.name) return Result.success(item.name)

        // 先改磁盘文件，再改清单条目。
        var file = item.file
        // With an empty path or a file that is gone, only the list entry changes, and it uses
        // newName.
        if (item.file.isNotEmpty()) {
            val src = File(item.file)
            if (src.isFile) {
                // 父目录拿不到就报错。
                val dst = Storage.unique(
                    src.parentFile ?: return Result.failure(IllegalStateException("文件位置异常")),
                    newName,
                )
                // If the move fails, the list entry is left as it was.
                if (!src.renameTo(dst)) return Result.failure(IllegalStateException("改名失败：文件改不了"))
                file = dst.absolutePath
            }
        }
        // 没上传过的按新名字换 rel，已上传的保留原 rel。
        val finalName = if (file.isNotEmpty()) File(file).name else newName
        // finalName can differ from newName when Storage.unique added a suffix. For example, if
        // "a.m4a" is taken, the entry becomes "a_2.m4a".
        val updated = Library.update(item.id) {
            it.copy(
                name = finalName, file = file,
                rel = if (it.state == State.UPLOADED || it.uploadedAt > 0) it.rel
                      else if (it.kind == Kind.RECORD) Naming.relForRecording(finalName)
                      else Naming.relForImport(it.id, finalName),
            )
        } ?: return Result.failure(IllegalStateException("这条记录已经不在了"))
        return Result.success(updated.name)
    }
}
