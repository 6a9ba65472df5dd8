/*
 * Status colour class for a list row: idle, busy, ok or bad.
 */
package com.lanbevan.app.ui

enum class Pill { IDLE, BUSY, OK, BAD }
