/*
 * Checks Levels.meter: -60 dBFS and below give 0, 0 dBFS and above give 1, values in between map
 * linearly so -30 gives 0.5, and infinite or NaN input reads as 0.
 */
package com.lanbevan.app.core

import org.junit.Assert.assertEquals
import org.junit.Test

class LevelsTest {
    @Test
    fun dbfsMapsLinearlyOntoTheMeter() {
        mapOf(-90.0 to 0f, -60.0 to 0f, -30.0 to 0.5f, 0.0 to 1f, 6.0 to 1f,
            Double.NEGATIVE_INFINITY to 0f, Double.NaN to 0f)
            .forEach { (db, v) -> assertEquals("$db", v, Levels.meter(db), 1e-6f) }
    }
}
