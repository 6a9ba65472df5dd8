/*
 * Shows the privacy consent screen. Agreeing stores consented in Prefs and reopens MainActivity
 * with this activity's extras; disagreeing only finishes, so consent stays unset and the question
 * returns on the next launch.
 */
package com.lanbevan.app.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.ActivityConsentBinding

/** 首次启动的隐私确认页：同意才进主界面，不同意就退出，下次启动再问。 */
class ConsentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Insets.edgeToEdge(this)
        val b = ActivityConsentBinding.inflate(layoutInflater)
        setContentView(b.root)
        Insets.applyTop(b.header)
        Insets.applyBottom(b.buttons)
        b.btnAgree.setOnClickListener {
            Prefs(this).consented = true
            // 带回 MainActivity 给的 extras，快捷方式的 autostart / open_import 照常生效
            startActivity(Intent(this, MainActivity::class.java).putExtras(intent.extras ?: Bundle()))
            // Finishing after starting MainActivity keeps this screen out of the back stack.
            finish()
        }
        b.btnDisagree.setOnClickListener { finish() }
    }
}
