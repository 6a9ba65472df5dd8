/*
 * Pins down Naming's rules with table-driven cases, each map entry checked one by one. Recording
 * names carry an optional bracketed project prefix and a minute timestamp. safeName removes path
 * and control characters and falls back to FALLBACK_STEM. renamed keeps the old extension, and
 * import paths stay apart from recording paths.
 */
package com.lanbevan.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NamingTest {

    @Test
    fun projectNumbersAndRecordingNames() {
        assertTrue(Naming.isProjectNo("1042"))
        // Each of these fails: wrong length, a letter, a leading space, and full-width digits.
        listOf("", "104", "10420", "10a2", " 1042", "１０４２").forEach { assertFalse(it, Naming.isProjectNo(it)) }
        // A fixed instant; the regexes check only the shape, so the test passes in any time zone.
        val t = 1_800_000_000_000L
        assertTrue(Naming.recordingName("1042", t).matches(Regex("""\[1042] \d{4}-\d\d-\d\d \d\d-\d\d\.wav""")))
        assertTrue(Naming.recordingName("", t).matches(Regex("""\d{4}-\d\d-\d\d \d\d-\d\d\.wav""")))
        // A recording's own name passes through the server path unchanged.
        val name = Naming.recordingName("1042", t)
        assertEquals(name, Naming.safeName(name, "wav"))
        assertEquals(name, Naming.relForRecording(name).substringAfterLast('/'))
    }

    @Test
    fun durationsAndSizesAtBoundaries() {
        // Negative input clamps to 0:00, and seconds truncate (59,999 ms shows 0:59); an hour
        // field appears from 3,600,000 ms.
        mapOf(-5L to "0:00", 59_999L to "0:59", 60_000L to "1:00", 3_599_999L to "59:59",
            3_600_000L to "1:00:00", 36_061_000L to "10:01:01")
            .forEach { (ms, s) -> assertEquals(s, Naming.duration(ms)) }
        // Below 1024 the size is plain bytes; from 1024 it uses binary units with one decimal,
        // e.g. 1536 / 1024 = 1.5 KB.
        mapOf(0L to "0 B", 1023L to "1023 B", 1024L to "1.0 KB", 1536L to "1.5 KB",
            1L shl 20 to "1.0 MB", 1L shl 30 to "1.0 GB", 5L shl 30 to "5.0 GB")
            .forEach { (b, s) -> assertEquals(s, Naming.size(b)) }
    }

    @Test
    fun mimeAndFormatDecisions() {
        // Case and parameters after ';' are ignored; an unknown or null type gives an empty
        // extension.
        mapOf("audio/mp4" to "m4a", "AUDIO/MPEG; x=1" to "mp3", "application/ogg" to "ogg",
            "audio/3gpp" to "3gp", "video/mp4" to "mp4", "text/plain" to "", null to "")
            .forEach { (m, e) -> assertEquals(e, Naming.extForMime(m)) }
        assertTrue(Naming.isSupported("a.M4A"))
        assertTrue(Naming.isSupported("a.opus"))
        assertFalse(Naming.isSupported("a.txt"))
        assertFalse(Naming.isSupported("m4a"))
        // Slash and backslash become underscores and the control character is dropped; a name that
        // already has an extension keeps it over the default.
        assertEquals("a_b_c.mp3", Naming.safeName("a/b\\c\u0001.mp3", "m4a"))
        assertEquals("会议.m4a", Naming.safeName(" 会议 ", ".m4a"))
        // Dots in a stem that has no known extension are not treated as an extension, so the
        // default is appended.
        assertEquals("2024.05.03.m4a", Naming.safeName("2024.05.03", "m4a"))
        assertEquals("notes.txt", Naming.safeName("notes.txt", ""))
        // A name that is only dots, or empty, falls back to FALLBACK_STEM, with the extension
        // added when one is given.
        assertEquals(Naming.FALLBACK_STEM + ".m4a", Naming.safeName("..", "m4a"))
        assertEquals(Naming.FALLBACK_STEM, Naming.safeName("", ""))
        assertFalse(Naming.safeName("../../etc/passwd", "").contains('/'))
    }

    @Test
    fun importPathsAreUniqueAndToldApartFromRecordings() {
        // Import paths sit under 导入/ and keep the file name; the id makes two imports of the same
        // name distinct.
        val a = Naming.relForImport("id1", "会.m4a")
        assertTrue(a.startsWith("导入/"))
        assertEquals("会.m4a", a.substringAfterLast('/'))
        assertNotEquals(a, Naming.relForImport("id2", "会.m4a"))
        // A recording named like the import folder still does not land inside it.
        assertFalse(Naming.relForRecording("导入.wav").startsWith("导入/"))
    }

    @Test
    fun renameKeepsTheExtension() {
        // The new stem gets the old extension; a slash is sanitized; a typed extension in any case
        // is not doubled; blank or dot-only input keeps the old name; and an old name without an
        // extension stays without one.
        assertEquals("[1042] 周会.m4a", Naming.renamed("old.m4a", "[1042] 周会"))
        assertEquals("a_b.m4a", Naming.renamed("old.m4a", "a/b"))
        assertEquals("x.m4a", Naming.renamed("old.m4a", "x.M4A"))
        assertEquals("old.m4a", Naming.renamed("old.m4a", "  "))
        assertEquals("old.m4a", Naming.renamed("old.m4a", ".."))
        assertEquals("new", Naming.renamed("noext", "new"))
    }
}
