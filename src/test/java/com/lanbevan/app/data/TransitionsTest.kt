/*
 * Checks the pure state moves of library items, and that Library.init applies the restart move to
 * what is on disk. After a restart, RECORDING becomes INTERRUPTED, while QUEUED and UPLOADING
 * become FAILED with a re-upload hint; every other state is returned unchanged. The upload steps
 * clear any old error.
 */
package com.lanbevan.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TransitionsTest {

    /**
     * Every field except state, id and error is fixed, so equality checks compare only those
     * three.
     */
    private fun item(state: State, id: String = "a", error: String = "") =
        Item(id = id, kind = Kind.RECORD, name = "x.wav", createdAt = 1, state = state, error = error)

    @Test
    fun afterProcessRestart() {
        assertEquals(State.INTERRUPTED, Transitions.afterProcessRestart(item(State.RECORDING)).state)
        for (s in listOf(State.QUEUED, State.UPLOADING)) {
            val r = Transitions.afterProcessRestart(item(s))
            assertEquals(State.FAILED, r.state)
            assertTrue(r.error, r.error.contains("重新上传"))
        }
        for (s in listOf(State.INTERRUPTED, State.READY, State.UPLOADED, State.FAILED)) {
            val i = item(s, error = "e")
            assertEquals(i, Transitions.afterProcessRestart(i))
        }
    }

    @Test
    fun canUploadOnlyReadyOrFailedLocalItems() {
        State.values().forEach {
            // This runs over every State value, so adding a state forces a decision here.
            assertEquals("$it", it == State.READY || it == State.FAILED, Transitions.canUpload(item(it)))
        }
        // An id starting with remote: is refused even when READY.
        assertFalse(Transitions.canUpload(item(State.READY, id = "remote:录音/x.wav")))
    }

    @Test
    fun uploadSteps() {
        val f = item(State.FAILED, error = "old")
        // The expected items carry the default error, so queued and uploading must drop "old".
        assertEquals(item(State.QUEUED), Transitions.queued(f))
        assertEquals(item(State.UPLOADING), Transitions.uploading(f))
        assertEquals(item(State.UPLOADED).copy(uploadedAt = 42), Transitions.uploaded(f, 42))
        assertEquals(item(State.FAILED, error = "网断了"), Transitions.failed(item(State.UPLOADING), "网断了"))
    }

    @Test
    fun libraryInitWritesOnlyWhenSomethingChanged() {
        val ctx = RuntimeEnvironment.getApplication()
        val f = File(ctx.filesDir, "library.json")
        // Already settled: init must leave the file text identical, spacing included, which shows
        // it did not rewrite it.
        val calm = """[ {"id": "a", "name": "x.wav", "createdAt": 1, "state": "READY"} ]"""
        f.writeText(calm)
        Library.init(ctx)
        assertEquals(calm, f.readText())

        // Item b is RECORDING, so init must convert it and write the file.
        f.writeText("""[ {"id": "a", "state": "READY"}, {"id": "b", "state": "RECORDING"} ]""")
        Library.init(ctx)
        assertEquals(State.INTERRUPTED, Library.get("b")?.state)
        assertTrue(f.readText().contains("\"INTERRUPTED\""))
    }
}
