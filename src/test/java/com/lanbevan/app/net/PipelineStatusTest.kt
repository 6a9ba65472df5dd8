/*
 * PipelineStatus.update reads ok, why and pending from a JSON object into last. Missing fields
 * give ok true, an empty reason and 0 pending. ok false without why still gets a non-empty reason,
 * and null input clears last to null.
 */
package com.lanbevan.app.net

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PipelineStatusTest {
    @Test
    fun readsThePipelineObjectOrClearsWithoutIt() {
        PipelineStatus.update(JSONObject("""{"ok": false, "why": "GPU 维护", "pending": 3}"""))
        assertEquals(PipelineStatus.Snapshot(false, "GPU 维护", 3), PipelineStatus.last)
        PipelineStatus.update(JSONObject("{}"))
        assertEquals(PipelineStatus.Snapshot(true, "", 0), PipelineStatus.last)
        PipelineStatus.update(JSONObject("""{"ok": false}"""))
        assertTrue(PipelineStatus.last!!.why.isNotEmpty())
        PipelineStatus.update(null)
        assertNull(PipelineStatus.last)
    }
}
