/*
 * Hosts the three main tabs in one container and sends users to a consent screen first, then to
 * login on a first run. onCreate adds the three fragments once, with two hidden, or finds them
 * again by tag after recreation, and then connects the bottom navigation to show(). Intent extras
 * from the launch or from onNewIntent go through handle(), which switches tabs through select()
 * and can start recording or open the import picker. handle() and select() need the binding and
 * all three fragments to be set already.
 */
package com.lanbevan.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

import com.lanbevan.app.BuildConfig
import com.lanbevan.app.R
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.ActivityMainBinding
import com.lanbevan.app.quick.QuickNotify

class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private lateinit var record: RecordFragment
    private lateinit var notes: NotesFragment
    private lateinit var me: MeFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 未同意协议：先去确认页，带上原 extras
        if (!Prefs(this).consented) {
            // The consent screen replaces this activity, and forwarding the extras carries the
            // tab, autostart and import requests along to it.
            startActivity(
                Intent(this, ConsentActivity::class.java)
                    .putExtras(intent.extras ?: Bundle())
            )
            finish()
            return
        }
        // 沉浸式：顶栏让出状态栏，底导让出导航栏
        Insets.edgeToEdge(this)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        Insets.applyTop(b.header)
        Insets.applyBottom(b.nav)
        b.sub.text = "v${BuildConfig.VERSION_NAME} · 录音存在手机里，你点了上传才会传"

        if (savedInstanceState == null) {
            record = RecordFragment(); notes = NotesFragment(); me = MeFragment()
            // 预先 add + hide，切换标签只做 show/hide
            supportFragmentManager.beginTransaction()
                .add(R.id.fragments, record, "record")
                .add(R.id.fragments, notes, "notes").hide(notes)
                .add(R.id.fragments, me, "me").hide(me)
                .commitNow()
        } else {
            // 重建时取回已有实例，不重复 add
            record = supportFragmentManager.findFragmentByTag("record") as RecordFragment
            notes = supportFragmentManager.findFragmentByTag("notes") as NotesFragment
            me = supportFragmentManager.findFragmentByTag("me") as MeFragment
        }
        // Returning true keeps the tapped item selected once show() has swapped the fragments.
        b.nav.setOnItemSelectedListener { show(it.itemId); true }
        // handle() removes the extra, so it is read first.
        val autostart = intent.getBooleanExtra(EXTRA_AUTOSTART, false)
        handle(intent)

        // 未注册也未跳过登录 → 弹登录页；autostart 启动不弹，重建时也跳过
        val prefs = Prefs(this)
        // The login screen opens only on a fresh start, because saved state means the activity was
        // recreated and an autostart launch goes straight to recording.
        if (savedInstanceState == null && !prefs.registered && !prefs.loginSkipped && !autostart) {
            startActivity(Intent(this, AuthActivity::class.java).putExtra("gate", true))
        }
    }

    // 换上新 intent，之后 getIntent() 读到的是它；界面已建好才处理
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // If onCreate returned early through the consent branch, b and the fragments are unset, so
        // the intent is only stored.
        if (::b.isInitialized) handle(intent)
    }

    override fun onResume() {
        super.onResume()
        // 回到前台时刷新快捷通知
        QuickNotify.refresh(this)
    }

    // 按 intent extra 切标签、起录或拉起导入
    private fun handle(i: Intent) {
        i.getStringExtra("tab")?.let {
            when (it) { "record" -> select(R.id.tab_record); "notes" -> select(R.id.tab_notes) }
        }
        // autostart：跳录音页并直接起录；用完即删，免得重复起录
        if (i.getBooleanExtra(EXTRA_AUTOSTART, false)) {
            i.removeExtra(EXTRA_AUTOSTART)
            select(R.id.tab_record)
            record.requestStart()
        }
        // open_import：跳笔记页并拉起导入
        if (i.hasExtra(EXTRA_OPEN_IMPORT)) {
            // Only the presence of the key counts here, so any value, even false, opens the
            // picker.
            i.removeExtra(EXTRA_OPEN_IMPORT)
            select(R.id.tab_notes)
            notes.requestPicker()
        }
    }

    /** 程序化切到指定标签；已在该标签时直接同步显隐 */
    fun select(tabId: Int) {
        if (b.nav.selectedItemId != tabId) b.nav.selectedItemId = tabId
        else show(tabId)
    }

    private fun show(tabId: Int) {
        // Each call hides every fragment except the chosen one, so visibility is fully reset
        // whatever earlier transactions left behind; commit() runs asynchronously, unlike the
        // commitNow() used at setup.
        supportFragmentManager.beginTransaction().apply {
            listOf(R.id.tab_record to record, R.id.tab_notes to notes, R.id.tab_me to me)
                .forEach { (id, f) -> if (id == tabId) show(f) else hide(f) }
        }.commit()
    }

    companion object {
        /** 意图 extra：启动后直接起录 */
        const val EXTRA_AUTOSTART = "autostart"
        /** 意图 extra：启动后直接拉起导入 */
        const val EXTRA_OPEN_IMPORT = "open_import"
    }
}
