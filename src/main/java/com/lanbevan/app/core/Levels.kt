package com.lanbevan.app.core

/** 电平换算（纯逻辑，可单测）。 */
object Levels {

    /** Floor of the meter: this level and below draw an empty bar. */
    const val FLOOR_DB = -60.0

    /**
     * A dBFS level (the scale SilenceWatch is fed) to 0..1 for LevelMeterView, linear in dB:
     * [FLOOR_DB] and below give 0, 0 dB and above give 1; NaN gives 0.
     */
    fun meter(db: Double): Float {
        if (db.isNaN()) return 0f
        return ((db - FLOOR_DB) / -FLOOR_DB).coerceIn(0.0, 1.0).toFloat()
    }
}
