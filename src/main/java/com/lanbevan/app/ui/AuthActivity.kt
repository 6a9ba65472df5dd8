/*
 * Collects a username and password, plus a display name when registering, and sends them through
 * Account on a background thread. On success it finishes, and the screen underneath refreshes
 * itself. The `registering` flag decides both which call is made and which fields and labels
 * showMode shows; btnSwitch flips it. The server address is read from Prefs and can be changed in
 * a dialog before submitting. Skip is shown only when the activity is started with the gate extra,
 * and it records loginSkipped before finishing.
 */
package com.lanbevan.app.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.ActivityAuthBinding
import com.lanbevan.app.net.ApiException
import kotlin.concurrent.thread

/**
 * 登录 / 注册页。成功后直接关掉，后面的页面在 onResume 里自己刷新。
 * 带 gate=true 启动（首次进入）时可以先跳过登录。
 */
class AuthActivity : AppCompatActivity() {

    private lateinit var b: ActivityAuthBinding
    /**
     * Starts in login mode; showMode runs only after a switch, so the first visibility of the
     * display-name fields comes from the layout.
     */
    private var registering = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Insets.edgeToEdge(this)
        b = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(b.root)
        Insets.applyTop(b.header)
        Insets.applyBottom(b.bottom)

        b.btnSwitch.setOnClickListener { registering = !registering; showMode() }
        b.btnSubmit.setOnClickListener { submit() }
        // A missing gate extra counts as false, so skipping is offered only on the first-entry
        // path.
        b.btnSkip.visibility = if (intent.getBooleanExtra("gate", false)) View.VISIBLE else View.GONE
        b.btnSkip.setOnClickListener {
            Prefs(this).loginSkipped = true
            finish()
        }
        b.rowServer.setOnClickListener { editServer() }
        b.valServer.text = Prefs(this).server
    }

    private fun showMode() {
        val v = if (registering) View.VISIBLE else View.GONE
        b.displayLabel.visibility = v
        b.display.visibility = v
        b.btnSubmit.text = if (registering) "注册" else "登录"
        b.btnSwitch.text = if (registering) "已有账号？去登录" else "没有账号？注册一个"
        b.error.text = ""
    }

    private fun submit() {
        val user = b.username.text.toString().trim()
        val pass = b.password.text.toString()
        if (user.isEmpty() || pass.isEmpty()) {
            b.error.text = if (user.isEmpty()) "请填写用户名" else "请填写密码"
            return
        }
        val display = b.display.text.toString().trim()
        // The flag is copied so that tapping switch while the request is running cannot change
        // which call the thread makes.
        val reg = registering
        b.error.text = ""
        // Stays disabled until the result comes back, so a second tap cannot send a second
        // request; it is re-enabled only on error, because success finishes the activity.
        b.btnSubmit.isEnabled = false
        // 网络请求不能在主线程
        thread(name = "auth") {
            // err is null on success; an ApiException shows its own message, and any other
            // exception becomes a connection message that falls back to the class name, e.g.
            // SocketTimeoutException, when there is no message.
            val err = try {
                if (reg) Account.register(this, user, pass, display) else Account.login(this, user, pass)
                null
            } catch (e: ApiException) {
                e.message
            } catch (e: Exception) {
                "连不上服务器：${e.message ?: e.javaClass.simpleName}"
            }
            runOnUiThread {
                // The activity may be destroyed before the request returns; in that case the
                // binding is left untouched.
                if (isDestroyed) return@runOnUiThread
                if (err == null) finish()
                else { b.error.text = err; b.btnSubmit.isEnabled = true }
            }
        }
    }

    private fun editServer() {
        val prefs = Prefs(this)
        val edit = EditText(this).apply {
            setText(prefs.server)
            setSelection(text.length)
            setSingleLine(true)
        }
        // 20 dp in pixels: at density 2.0 this gives 40 px on the sides and 20 px on top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val box = FrameLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(edit) }
        MaterialAlertDialogBuilder(this)
            .setTitle("服务器地址")
            .setMessage("一般不用改；换了服务器才填新的地址，例如 https://server.example")
            .setView(box)
            .setPositiveButton("保存") { _, _ ->
                val s = edit.text.toString().trim()
                // Blank input keeps the old address; the label is re-read from Prefs in both
                // cases.
                if (s.isNotEmpty()) prefs.server = s
                b.valServer.text = prefs.server
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
