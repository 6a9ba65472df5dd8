/*
 * Carries the HTTP status code alongside the readable message.
 */
package com.lanbevan.app.net

open class ApiException(val code: Int, message: String) : Exception(message)
