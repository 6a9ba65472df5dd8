package com.lanbevan.app.data

/** 一条录音/导入条目 */
data class Item(
    val id: String,
    val kind: Kind,
    val name: String,
    val createdAt: Long,
    val durationMs: Long = 0,
    val bytes: Long = 0,
    val file: String = "",
    val session: String = "",
    val rel: String = "",
    val state: State,
    val error: String = "",
    val note: String = "",
    val uploadedAt: Long = 0,
)
