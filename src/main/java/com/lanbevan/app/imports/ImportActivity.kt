package com.lanbevan.app.imports

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.lanbevan.app.R
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.ActivityImportBinding
import com.lanbevan.app.ui.Insets
import com.lanbevan.app.upload.UploadService
import kotlin.concurrent.thread

/**
 * 导入页：文件选择器和别的应用分享过来的音频。先列出每个文件（名字、大小、格式是否支持），
 * 再按用户的选择只导入，或导入后排队上传。导入的条目经 Library 的监听出现在笔记页。
 */
class ImportActivity : AppCompatActivity() {

    private lateinit var b: ActivityImportBinding
    private val ui = Handler(Looper.getMainLooper())
    /** 描述完之前为 null，按钮不可用。 */
    private var incoming: List<Importer.Incoming>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Insets.edgeToEdge(this)
        b = ActivityImportBinding.inflate(layoutInflater)
        setContentView(b.root)
        Insets.applyTop(b.header)
        Insets.applyBottom(b.bottomBar)

        b.formats.text = "支持的格式：" + Naming.FORMATS.joinToString("、")
        b.consentBlock.visibility = if (Prefs(this).consented) View.GONE else View.VISIBLE
        b.btnCancel.setOnClickListener { finish() }
        b.btnImportOnly.setOnClickListener { start(upload = false) }
        b.btnImportUpload.setOnClickListener { start(upload = true) }
        setButtons(false)

        val uris = urisOf(intent)
        if (uris.none(Importer::isAcceptable)) {
            b.summary.text = "没有收到可导入的文件"
            return
        }
        b.summary.text = "正在读取 ${uris.size} 个文件…"
        val app = applicationContext
        // 查询提供方可能慢，放到后台
        thread(name = "import-describe") {
            val list = uris.map { Importer.describe(app, it) }
            ui.post { if (!isDestroyed) show(list) }
        }
    }

    /** SEND 带一个 EXTRA_STREAM，SEND_MULTIPLE 带一列；都没有时看 clipData。 */
    private fun urisOf(i: Intent): List<Uri> {
        val fromExtra = if (i.action == Intent.ACTION_SEND_MULTIPLE)
            IntentCompat.getParcelableArrayListExtra(i, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        else listOfNotNull(IntentCompat.getParcelableExtra(i, Intent.EXTRA_STREAM, Uri::class.java))
        val clip = i.clipData?.let { c -> (0 until c.itemCount).mapNotNull { c.getItemAt(it).uri } }.orEmpty()
        return fromExtra.ifEmpty { clip }.distinct()
    }

    private fun show(list: List<Importer.Incoming>) {
        incoming = list
        b.summary.text = "共 ${list.size} 个文件"
        b.fileList.removeAllViews()
        val pad = (8 * resources.displayMetrics.density).toInt()
        list.forEach { inc ->
            val size = if (inc.size >= 0) Naming.size(inc.size) else "大小未知"
            val fmt = when {
                !Importer.isAcceptable(inc.uri) -> "来源不受支持"
                Naming.isSupported(Importer.fileNameFor(inc)) -> "可导入"
                else -> "格式不支持"
            }
            b.fileList.addView(TextView(this).apply {
                text = "${inc.name.ifEmpty { "未命名" }} · $size · $fmt"
                setTextColor(ContextCompat.getColor(context, R.color.text))
                setPadding(pad, pad, pad, pad)
            })
        }
        setButtons(true)
    }

    private fun start(upload: Boolean) {
        val list = incoming ?: return
        val prefs = Prefs(this)
        // 按下导入即视为同意提示里的条款
        if (!prefs.consented) prefs.consented = true
        b.consentBlock.visibility = View.GONE
        setButtons(false)
        b.progressRow.visibility = View.VISIBLE
        b.progressText.text = "0/${list.size}"
        val app = applicationContext
        thread(name = "import") {
            val out = Importer.importAll(app, list) { i, n -> ui.post { b.progressText.text = "$i/$n" } }
            ui.post {
                // 没登录时只导入，不上传
                val note = when {
                    !upload || out.added.isEmpty() -> ""
                    !prefs.registered -> "，先登录，再上传"
                    UploadService.enqueue(app, out.added.map { it.id }) -> "，已排队上传"
                    else -> "，没能开始上传，请在笔记页再点一次"
                }
                if (!isDestroyed) done(out, note)
            }
        }
    }

    private fun done(out: Importer.Outcome, note: String) {
        b.progressRow.visibility = View.GONE
        b.summary.text = buildList {
            add("已导入 ${out.added.size} 个$note")
            if (out.unsupported.isNotEmpty()) add("格式不支持：" + out.unsupported.joinToString("、"))
            if (out.duplicates.isNotEmpty()) add("已在库里，没重复导入：" + out.duplicates.joinToString("、"))
            if (out.failed.isNotEmpty()) add("没导入：" + out.failed.joinToString("、"))
        }.joinToString("\n")
        b.btnCancel.text = "完成"
        b.btnCancel.isEnabled = true
    }

    private fun setButtons(on: Boolean) {
        b.btnImportOnly.isEnabled = on
        b.btnImportUpload.isEnabled = on
    }
}
