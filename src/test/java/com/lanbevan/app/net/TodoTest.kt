package com.lanbevan.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class TodoTest {
    @Test
    fun keyIsStableAcrossFetchesAndDistinctWithinASummary() {
        val a = Todo("写方案", "张三", "周五", "录音/a.wav", "周会", "2026-01-01 10:00:00")
        assertEquals(a.key, a.copy(title = "周会（改）").key)
        assertNotEquals(a.key, a.copy(what = "发邮件").key)
        assertNotEquals(a.key, a.copy(rel = "录音/b.wav").key)
    }
}
