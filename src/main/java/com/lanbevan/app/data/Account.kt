/*
 * Builds Prefs from a Context and keeps the account fields there. Login and register store the
 * Session returned by Api, ensure raises NotLoggedIn when no token is stored, and renew and logout
 * clear the account. Writes to Prefs made here go under one lock, so a save and a clear do not
 * interleave.
 */
package com.lanbevan.app.data

import android.content.Context
import android.os.Build
import com.lanbevan.app.net.Api
import com.lanbevan.app.net.ApiException
import kotlin.concurrent.thread

/**
 * 账号交互入口（登录/注册/退出）与"是否持有账号"的拦截点。
 */
object Account {
    class NotLoggedIn : ApiException(401, "请先登录")

    private val lock = Any()

    fun ensure(ctx: Context): Prefs {
        val p = Prefs(ctx)
        /**
         * An empty token means there is no account, and callers get the 401-coded exception.
         */
        if (p.token.isEmpty()) throw NotLoggedIn()
        return p
    }

    /** 清掉本地账号并要求重新登录 */
    fun renew(ctx: Context): Prefs {
        synchronized(lock) { Prefs(ctx).clearAccount() }
        // This always throws after clearing, so the declared Prefs is never returned.
        throw NotLoggedIn()
    }

    fun login(ctx: Context, username: String, password: String): Prefs {
        val p = Prefs(ctx)
        save(p, Api.login(p.server, username, password, deviceName()))
        return p
    }

    fun register(ctx: Context, username: String, password: String, display: String): Prefs {
        val p = Prefs(ctx)
        save(p, Api.register(p.server, username, password, display, deviceName()))
        return p
    }

    /** 清本地凭证 + best-effort 通知server吊销令牌（后台线程，不等它完成） */
    fun logout(ctx: Context) {
        val p = Prefs(ctx)
        // Token and server are read before clearing, so the background revoke still has them.
        val token = p.token
        val server = p.server
        synchronized(lock) { p.clearAccount(); p.loginSkipped = false }
        if (token.isNotEmpty()) {
            thread(name = "logout") { Api.logout(server, token) }
        }
    }

    private fun save(p: Prefs, s: Api.Session) {
        synchronized(lock) {
            p.token = s.token
            p.person = s.person
            p.username = s.username
            p.display = s.display
            p.loginSkipped = false
        }
    }

    /** 登录/注册时上报的设备描述：「厂商 型号 / Android 版本」，最长 80 字符 */
    fun deviceName(): String =
        "${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}".take(80)
}
