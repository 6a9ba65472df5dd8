/*
 * The tap action a list row offers: none, upload, retry or view.
 */
package com.lanbevan.app.ui

enum class RowAction { NONE, UPLOAD, RETRY, VIEW }
