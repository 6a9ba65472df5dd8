package com.lanbevan.app.data

/** 清单条目的状态。 */
enum class State { RECORDING, INTERRUPTED, READY, QUEUED, UPLOADING, UPLOADED, FAILED }
