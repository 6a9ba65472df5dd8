package com.lanbevan.app.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 名字与格式的规则（纯逻辑，可单测）：项目编号、时长与大小的写法、音频格式、
 * 文件名与服务器路径（rel）。
 */
object Naming {

    /** Server folder of imports; NotesFragment tells imports by this prefix. */
    const val IMPORT_DIR = "导入/"
    /** Server folder of recordings. */
    const val RECORD_DIR = "录音/"
    /** Stem used when nothing usable is left of a name. */
    const val FALLBACK_STEM = "未命名"

    /** Audio types the picker and share sheet bring in, to their file extension. */
    private val MIME_EXT = mapOf(
        "audio/mp4" to "m4a", "audio/x-m4a" to "m4a", "audio/m4a" to "m4a", "audio/mp4a-latm" to "m4a",
        "audio/mpeg" to "mp3", "audio/mp3" to "mp3", "audio/mpeg3" to "mp3",
        "audio/wav" to "wav", "audio/x-wav" to "wav", "audio/wave" to "wav", "audio/vnd.wave" to "wav",
        "audio/aac" to "aac", "audio/x-aac" to "aac", "audio/aacp" to "aac",
        "audio/amr" to "amr", "audio/amr-wb" to "amr",
        "audio/ogg" to "ogg", "application/ogg" to "ogg", "audio/opus" to "opus",
        "audio/flac" to "flac", "audio/x-flac" to "flac",
        "audio/3gpp" to "3gp", "video/3gpp" to "3gp", "video/mp4" to "mp4",
    )

    /** The formats as users are told them, one extension each. */
    val FORMATS: List<String> = MIME_EXT.values.distinct()

    /** Extensions accepted for import and upload (lower case). */
    private val SUPPORTED = FORMATS.toSet() + setOf("oga", "3gpp")

    /** Characters that are not safe in a file name or a server path. */
    private const val UNSAFE = "/\\:*?\"<>|"

    /** An empty project number is handled by the caller; a given one is exactly four digits. */
    fun isProjectNo(s: String): Boolean = s.matches(Regex("^\\d{4}$"))

    /** "m:ss" under an hour, "h:mm:ss" from an hour on; negative counts as 0. */
    fun duration(ms: Long): String {
        val s = ms.coerceAtLeast(0) / 1000
        val h = s / 3600
        val m = s % 3600 / 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s % 60) else "%d:%02d".format(m, s % 60)
    }

    /** Bytes as B, KB, MB or GB (1024 steps), one decimal from KB on. */
    fun size(bytes: Long): String {
        if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
        var v = bytes / 1024.0
        for (unit in listOf("KB", "MB")) {
            if (v < 1024) return String.format(Locale.US, "%.1f %s", v, unit)
            v /= 1024
        }
        return String.format(Locale.US, "%.1f GB", v)
    }

    /** Extension (no dot) for an audio mime type, parameters ignored; "" when unknown. */
    fun extForMime(mime: String?): String =
        MIME_EXT[mime.orEmpty().substringBefore(';').trim().lowercase(Locale.ROOT)] ?: ""

    /** Whether the file's extension, in any case, is one of the supported audio formats. */
    fun isSupported(fileName: String): Boolean = extOf(fileName)?.lowercase(Locale.ROOT) in SUPPORTED

    /**
     * A file name safe on disk and as a server path: unsafe and control characters go, the
     * original extension is kept, [ext] (with or without a dot) is added when there is none, and
     * [FALLBACK_STEM] stands in when nothing is left of the stem. A name whose own "extension" is
     * no audio format ("2024.05.03") keeps it in the stem and gets [ext] too, when [ext] is given.
     */
    fun safeName(name: String, ext: String): String {
        val clean = cleanChars(name)
        val add = ext.trim().trimStart('.')
        val own = extOf(clean)?.takeIf { add.isEmpty() || isSupported(clean) }
        val stem = cleanStem(if (own != null) clean.dropLast(own.length + 1) else clean)
            .ifEmpty { FALLBACK_STEM }
        val e = own ?: add
        return if (e.isEmpty()) stem else "$stem.$e"
    }

    /** Server path of an import: its own folder per import id, so two imports never clash. */
    fun relForImport(id: String, name: String): String = "$IMPORT_DIR${cleanStem(id)}/${safeName(name, "")}"

    /** Server path of a recording; the file name is already unique on the phone. */
    fun relForRecording(name: String): String = RECORD_DIR + safeName(name, "")

    /**
     * The new stem made safe, with the old extension (the part from the last dot, as the rename
     * dialog shows it). A blank stem, or one that cleans to nothing, keeps the old name.
     */
    fun renamed(oldName: String, newStem: String): String {
        val dot = oldName.lastIndexOf('.')
        val ext = if (dot > 0) oldName.substring(dot) else ""
        // Someone typing the extension again gets it once.
        val typed = if (ext.isNotEmpty() && newStem.trim().endsWith(ext, ignoreCase = true))
            newStem.trim().dropLast(ext.length) else newStem
        val stem = cleanStem(cleanChars(typed))
        return if (stem.isEmpty()) oldName else stem + ext
    }

    /** A recording's file name: "[1042] 2026-12-17 09-30.wav", without the prefix when no project. */
    fun recordingName(project: String, startMs: Long, ext: String = "wav"): String {
        val time = SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US).format(Date(startMs))
        return (if (isProjectNo(project)) "[$project] " else "") + "$time.$ext"
    }

    /** The extension after the last dot when it is 1 to 10 letters or digits, else null. */
    private fun extOf(name: String): String? {
        val dot = name.lastIndexOf('.')
        if (dot < 0) return null
        val e = name.substring(dot + 1)
        return e.takeIf { it.length in 1..10 && it.all(Char::isLetterOrDigit) }
    }

    private fun cleanChars(s: String): String = buildString {
        for (c in s) when {
            c.isISOControl() -> {}
            c in UNSAFE -> append('_')
            else -> append(c)
        }
    }

    /** Trims spaces and dots (no hidden files, no ".."), keeps 80 characters at most. */
    private fun cleanStem(s: String): String =
        cleanChars(s).trim { it.isWhitespace() || it == '.' }.take(80).trimEnd { it.isWhitespace() || it == '.' }
}
