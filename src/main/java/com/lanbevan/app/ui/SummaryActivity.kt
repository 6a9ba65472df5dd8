/*
 * Displays one markdown document, chosen by the "rel" intent extra, as HTML inside a WebView. A
 * background thread first draws any copy cached on the phone for the stored person, then asks the
 * server for the current version. If the fetch fails, the screen shows an error when nothing was
 * cached, or a warning banner otherwise. If it succeeds, the result is saved to the cache and then
 * shown directly, or offered through a tappable banner when it differs from the cached copy. Every
 * view change is posted through the main-looper handler.
 */
package com.lanbevan.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.ActivitySummaryBinding
import com.lanbevan.app.net.Api
import com.lanbevan.app.net.ApiException
import kotlin.concurrent.thread

/**
 * 纪要阅读页：markdown 经 [MarkdownHtml] 转成 HTML 放进 WebView；
 * 先显示手机缓存（[SummaryCache]），再去服务器拿新版。
 */
class SummaryActivity : AppCompatActivity() {
    private lateinit var b: ActivitySummaryBinding
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Markdown last passed to show; it stays empty until something is displayed, so the copy
     * button does nothing before then.
     */
    private var raw = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Insets.edgeToEdge(this)
        b = ActivitySummaryBinding.inflate(layoutInflater)
        setContentView(b.root)
        Insets.applyTop(b.header)
        Insets.applyBottom(b.web)

        // rel 决定拉哪份纪要，title 只是题头用的（没传就从 rel 派生）
        val rel = intent.getStringExtra("rel").orEmpty()
        val title = intent.getStringExtra("title").orEmpty()
            .ifEmpty { rel.substringAfterLast('/').substringBeforeLast('.') }
        val prefs = Prefs(this)
        b.title.text = title

        b.btnBack.setOnClickListener { finish() }
        // Stays disabled until show sets raw and enables it.
        b.btnCopy.isEnabled = false
        b.btnCopy.setOnClickListener {
            if (raw.isEmpty()) return@setOnClickListener
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("纪要", raw))
            Toast.makeText(this, "已复制全文", Toast.LENGTH_SHORT).show()
        }

        // 透明底；关掉文件/内容访问与缓存，链接一律拦下
        b.web.setBackgroundColor(0)
        b.web.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            domStorageEnabled = false
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        b.web.webViewClient = object : WebViewClient() {
            // Returning true for every request keeps the WebView on the rendered page, so tapped
            // links go nowhere.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) = true
        }

        thread {
            // 第一步：手机缓存里有就先画
            val cached = prefs.person.takeIf { it.isNotEmpty() }?.let { SummaryCache.get(this, it, rel) }
            if (cached != null) {
                val t = cached.title.ifEmpty { title }
                val html = MarkdownHtml.render(cached.markdown, t)
                // Rendering runs on the worker thread; only the view update is posted to the UI.
                ui.post { show(t, cached.markdown, html) }
            }
            // 第二步：去问服务器最新的一版；拿不到时有缓存就只提示，没缓存就报错
            val (fresh, freshMd) = try {
                fetch(rel)
            } catch (e: Exception) {
                ui.post {
                    if (cached == null) {
                        b.title.text = "取不到纪要"
                        b.hint.text = (e.message ?: "网络错误") + "\n\n返回「记录」点「刷新」后再试。"
                    } else banner("⚠ 连不上服务器，显示的是上次存在手机里的版本。", null)
                }
                return@thread
            }
            val freshTitle = fresh.ifEmpty { title }
            // The fetched copy is stored under person and rel even when it matches the cache, so
            // the next open draws it first.
            SummaryCache.put(this, Prefs(this).person, rel, fresh, freshMd)
            if (cached == null) {
                val html = MarkdownHtml.render(freshMd, freshTitle)
                ui.post { show(freshTitle, freshMd, html) }
            } else if (cached.markdown != freshMd) {
                val html = MarkdownHtml.render(freshMd, freshTitle)
                ui.post { banner("服务器上的纪要有更新，点这里看新版 ›") { show(freshTitle, freshMd, html) } }
            }
        }
    }

    /** 取纪要（标题、markdown）；401 时换新凭据再试一次。 */
    private fun fetch(rel: String): Pair<String, String> {
        val prefs = Account.ensure(this)
        return try {
            Api.summary(prefs.server, prefs.token, rel)
        } catch (e: ApiException) {
            // Only a 401 is retried, once; any other error, or a second failure, propagates to the
            // catch in onCreate.
            if (e.code != 401) throw e
            val p = Account.renew(this)
            Api.summary(p.server, p.token, rel)
        }
    }

    private fun show(title: String, md: String, html: String) {
        raw = md
        b.title.text = title
        b.btnCopy.isEnabled = true
        b.web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        b.loading.visibility = View.GONE
        b.web.visibility = View.VISIBLE
        // Hiding the banner here means tapping the update banner removes it once the new version
        // is shown.
        b.banner.visibility = View.GONE
    }

    private fun banner(text: String, onTap: (() -> Unit)?) {
        b.banner.text = text
        b.banner.visibility = View.VISIBLE
        // Setting a listener makes the view clickable, which is why clickability is reset on the
        // next line.
        if (onTap != null) b.banner.setOnClickListener { onTap() } else b.banner.setOnClickListener(null)
        // 没有下一步的横幅不该装成按钮（它会亮一下却什么都不发生）
        b.banner.isClickable = onTap != null
    }
}
