/*
 * Tracks two start timestamps, one for digital zero and one for low level, using the caller's
 * clock on each feed call; the state is recomputed on every call, and MUTED wins over QUIET.
 */
package com.lanbevan.app.core

/**
 * 采集静默看门狗（纯逻辑，可单测）。
 *
 * 两个独立信号、两档严重度、分开计时：
 *  - MUTED：数字全零持续 mutedAfterMs 以上。
 *  - QUIET：非全零但 dB 持续低于 quietDb 达 quietAfterMs 以上。
 */
class SilenceWatch(
    private val mutedAfterMs: Long = 5_000,
    /** 安静阈值（dB），低于它开始计安静时长 */
   private val quietDb: Double = -60.0,
    private val quietAfterMs: Long = 120_000,
) {
    enum class State { OK, QUIET, MUTED }

    /**
     * -1 means the timer is not running; otherwise it holds the nowMs at which the condition
     * began.
     */
    private var zeroSince = -1L
    private var quietSince = -1L
    var state: State = State.OK
        private set

    /** 喂一个采样窗口；状态变了返回 true */
    fun feed(db: Double, digitalZero: Boolean, nowMs: Long): Boolean {
        val before = state

        // 全零时只计 MUTED，安静计时保持不动
        if (digitalZero) {
            if (zeroSince < 0) zeroSince = nowMs
        } else {
            zeroSince = -1L
            if (db < quietDb) { if (quietSince < 0) quietSince = nowMs } else quietSince = -1L
        }

        state = when {
            // With the defaults, zero since 1000 and now 6000 gives 5000 ≥ 5000, so the state is
            // MUTED.
            zeroSince >= 0 && nowMs - zeroSince >= mutedAfterMs -> State.MUTED
            quietSince >= 0 && nowMs - quietSince >= quietAfterMs -> State.QUIET
            else -> State.OK
        }
        return state != before
    }

    fun reset() {
        zeroSince = -1L
        quietSince = -1L
        state = State.OK
    }
}
