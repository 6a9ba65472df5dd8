package com.lanbevan.app.data

/**
 * 条目状态的变换规则（纯逻辑，可单测）。每个函数返回新条目，落盘由调用方（Library）负责。
 */
object Transitions {

    /** Reason left on items whose upload was cut off by the process dying. */
    const val UPLOAD_CUT_OFF = "App 被关闭，上传没有完成；点「重新上传」再传一次"

    /**
     * After a process restart: a RECORDING item becomes INTERRUPTED (the recorder finishes it at
     * start); QUEUED and UPLOADING become FAILED, since the in-memory upload queue is gone. Any
     * other item is returned as it is, so Library.init writes nothing.
     */
    fun afterProcessRestart(item: Item): Item = when (item.state) {
        State.RECORDING -> item.copy(state = State.INTERRUPTED)
        State.QUEUED, State.UPLOADING -> failed(item, UPLOAD_CUT_OFF)
        else -> item
    }

    /** READY or FAILED items that live on the phone; server-only rows ("remote:" ids) never. */
    fun canUpload(item: Item): Boolean =
        (item.state == State.READY || item.state == State.FAILED) && !item.id.startsWith("remote:")

    fun queued(item: Item): Item = item.copy(state = State.QUEUED, error = "")

    fun uploading(item: Item): Item = item.copy(state = State.UPLOADING, error = "")

    fun uploaded(item: Item, at: Long): Item = item.copy(state = State.UPLOADED, uploadedAt = at, error = "")

    fun failed(item: Item, why: String): Item = item.copy(state = State.FAILED, error = why)
}
