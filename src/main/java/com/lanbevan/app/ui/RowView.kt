package com.lanbevan.app.ui

/**
 * 列表里一行的展示数据。
 */
data class RowView(
    val title: String,
    val pill: String,
    val pillStyle: Pill,
    val note: String,
    val oneline: String,
    val action: RowAction,
)
