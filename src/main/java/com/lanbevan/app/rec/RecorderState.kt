package com.lanbevan.app.rec

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/** 录音状态的唯一事实源：录音服务写，页面、小部件、磁贴和常驻通知读。 */
object RecorderState {

    enum class Status { IDLE, RECORDING, PAUSED, SAVING }

    enum class Warning { NONE, QUIET, MUTED }

    data class Snapshot(
        val status: Status = Status.IDLE,
        val elapsedMs: Long = 0,
        val levelDb: Double = -90.0,
        val warning: Warning = Warning.NONE,
        val systemSilenced: Boolean = false,
    ) {
        val active: Boolean get() = status != Status.IDLE
    }

    @Volatile
    var current = Snapshot()
        private set

    private val listeners = CopyOnWriteArrayList<(Snapshot) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    /** Called on the main thread; the listener gets the current snapshot at once, then each change. */
    fun addListener(l: (Snapshot) -> Unit) { listeners.add(l); l(current) }
    fun removeListener(l: (Snapshot) -> Unit) { listeners.remove(l) }

    /** Sets the new snapshot and calls every listener with it on the main thread. */
    fun publish(s: Snapshot) {
        current = s
        main.post { listeners.forEach { it(s) } }
    }
}
