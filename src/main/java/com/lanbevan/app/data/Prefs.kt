/*
 * Wraps the private "lanbevan" SharedPreferences. Each property reads its key with a default, so
 * any Prefs instance sees the same values. Most setters write asynchronously with apply. Only the
 * install ID is written with commit and under a lock shared by all instances.
 */
package com.lanbevan.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom

/** 服务器地址 + 登录态的事实源（页面和后台服务都从这里读）。 */
class Prefs(context: Context) {
    private val sp: SharedPreferences = context.applicationContext
        .getSharedPreferences("lanbevan", Context.MODE_PRIVATE)

    var server: String
        get() = (sp.getString("server", "") ?: "").ifEmpty { "https://server.example" }
        set(v) { sp.edit().putString("server", v.trim().trimEnd('/')).apply() }

    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) { sp.edit().putString("token", v).apply() }

    var person: String
        get() = sp.getString("person", "") ?: ""
        set(v) { sp.edit().putString("person", v).apply() }

    var username: String
        get() = sp.getString("username", "") ?: ""
        set(v) { sp.edit().putString("username", v).apply() }

    var display: String
        get() = sp.getString("display", "") ?: ""
        set(v) { sp.edit().putString("display", v).apply() }

    /** 跳过登录时记住。 */
    var loginSkipped: Boolean
        get() = sp.getBoolean("loginSkipped", false)
        set(v) { sp.edit().putBoolean("loginSkipped", v).apply() }

    /**
     * Removes the four account keys in one edit. The server address, consent and skip flags, and
     * the install ID stay. registered turns false because token is now empty.
     */
    fun clearAccount() {
        sp.edit().remove("token").remove("person")
            .remove("username").remove("display").apply()
    }

    /**
     * 这台手机的安装 ID：首次调用时随机生成一次并落盘，之后一直读同一个值。
     * 生成与读取同在 synchronized 里，并发首次调用也拿到同一个值。
     */
    fun getInstallId(): String = synchronized(LOCK) {
        (sp.getString("installId", "") ?: "").ifEmpty {
            // 32 random bytes encode to 43 URL-safe Base64 characters without padding or line
            // breaks.
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val id = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // 同步提交，立即落盘。
            sp.edit().putString("installId", id).commit()
            id
        }
    }

    /**
     * Kept in the companion so every Prefs instance locks the same object; locking this would not
     * cover two instances.
     */
    companion object { private val LOCK = Any() }

    /**
     * Derived only from the token; the other account fields play no part.
     */
    val registered: Boolean get() = token.isNotEmpty()

    var consented: Boolean
        get() = sp.getBoolean("consented", false)
        set(v) { sp.edit().putBoolean("consented", v).apply() }

    /** 录音源（MediaRecorder.AudioSource 的值），默认 1 即 MIC */
    var audioSource: Int
        get() = sp.getInt("audioSource", 1)
        set(v) { sp.edit().putInt("audioSource", v).apply() }

    /** 常驻状态通知开关 */
    var quickNotify: Boolean
        get() = sp.getBoolean("quickNotify", false)
        set(v) { sp.edit().putBoolean("quickNotify", v).apply() }

    /** 上次选的项目号 */
    var lastProject: String
        get() = sp.getString("lastProject", "") ?: ""
        // 只存四位数字或空——不合格式的值直接丢。
        set(v) { sp.edit().putString("lastProject", if (v.matches(Regex("^\\d{4}$"))) v else "").apply() }

    /** 电池设置提示是否已显示过。 */
    var batteryTipShown: Boolean
        get() = sp.getBoolean("batteryTipShown", false)
        set(v) { sp.edit().putBoolean("batteryTipShown", v).apply() }

    /** “这事办完了”打过勾的待办 key 集合——纯本机记录。 */
    fun todoDone(): Set<String> = sp.getStringSet("todoDone", emptySet())!!

    /**
     * Adding a key that is present or removing one that is absent leaves the set unchanged, but it
     * is still written back.
     */
    fun setTodoDone(key: String, done: Boolean) {
        // getStringSet 返回的集不能原地改，拷贝一份再提交。
        val cur = HashSet(sp.getStringSet("todoDone", emptySet())!!)
        if (done) cur.add(key) else cur.remove(key)
        sp.edit().putStringSet("todoDone", cur).apply()
    }
}
