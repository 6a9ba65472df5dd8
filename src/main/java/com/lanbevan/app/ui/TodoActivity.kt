/*
 * Shows to-do items fetched from the server and filters them by whether the user has ticked them;
 * the ticks are kept only on this device, in Prefs. onCreate restores the ticked keys and wires up
 * the list, the filter chips and the back button, then calls load. load fetches on a background
 * thread and posts the result to the main thread. applyFilter rebuilds shown from all and done,
 * then refreshes the adapter and the subtitle. toggle changes done, saves it and runs applyFilter
 * again.
 */
package com.lanbevan.app.ui

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatActivity
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.ActivityTodosBinding
import com.lanbevan.app.databinding.ItemTodoBinding
import com.lanbevan.app.net.Api
import com.lanbevan.app.net.ApiException
import com.lanbevan.app.net.Todo
import com.lanbevan.app.net.TodoPage
import kotlin.concurrent.thread

/**
 * 「待办」汇总页。列出服务器上汇总的待办，点开能回到会话的纪要。
 *
 * 打勾只记在本机，不去改服务器上的纪要。
 */
class TodoActivity : AppCompatActivity() {

    /** 未完成=还没打勾的；已完成=打过勾的；全部=全都看 */
    private enum class Filter { OPEN, DONE, ALL }

    private lateinit var b: ActivityTodosBinding
    private lateinit var prefs: Prefs
    /**
     * The worker thread in load posts every view change and every write to all through this
     * handler, so list state changes only on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    private var all: List<Todo> = emptyList()      // 拉回来的全集
    private var shown: List<Todo> = emptyList()    // 当前筛选下要显示的
    private var done = mutableSetOf<String>()
    /**
     * Empty when the server sent the whole list; applyFilter adds it to the subtitle only when it
     * is not empty.
     */
    private var truncatedNote = ""
    private var filter = Filter.OPEN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Insets.edgeToEdge(this)
        b = ActivityTodosBinding.inflate(layoutInflater)
        setContentView(b.root)
        Insets.applyTop(b.header)
        Insets.applyBottom(b.list)
        prefs = Prefs(this)
        done = prefs.todoDone().toMutableSet()

        // Assigned before any chip click or posted load result can reach applyFilter, which uses
        // the lateinit adapter.
        adapter = TodoAdapter()
        b.list.adapter = adapter
        b.btnBack.setOnClickListener { finish() }
        b.list.setOnItemClickListener { _, _, position, _ ->
            val t = shown[position]
            if (t.rel.isNotEmpty()) {
                startActivity(Intent(this, SummaryActivity::class.java)
                    .putExtra("rel", t.rel).putExtra("title", t.title))
            }
        }

        b.chipOpen.setOnClickListener { filter = Filter.OPEN; applyFilter() }
        b.chipDone.setOnClickListener { filter = Filter.DONE; applyFilter() }
        b.chipAll.setOnClickListener { filter = Filter.ALL; applyFilter() }

        load()
    }

    // ───────────────────────── 加载 ─────────────────────────

    private fun load() {
        // Without registration nothing is fetched; the loading area stays visible and is reused to
        // show a login hint.
        if (!prefs.registered) {
            b.loading.visibility = View.VISIBLE
            b.hint.text = "还没登录。\n登录后，纪要里的「待办事项」会自动汇总到这里。"
            b.sub.text = ""
            return
        }
        thread {
            try {
                val page = fetch()
                ui.post {
                    all = page.items
                    // For example, with total 500 and 200 items returned, the note reports both
                    // numbers.
                    truncatedNote = if (page.truncated)
                        "（服务器上共 ${page.total} 条，这里显示最近的 ${page.items.size} 条）" else ""
                    b.loading.visibility = View.GONE
                    applyFilter()
                }
            } catch (e: Exception) {
                // Any failure leaves all unchanged and shows the exception message, or a fallback
                // text when the message is null.
                ui.post {
                    b.loading.visibility = View.VISIBLE
                    b.hint.text = (e.message ?: "取不到待办") + "\n\n稍后再试。"
                }
            }
        }
    }

    private fun fetch(): TodoPage {
        val p = Account.ensure(this)
        return try {
            Api.todos(p.server, p.token)
        } catch (e: ApiException) {
            // Only a 401 is retried, and only once, with renewed credentials; a second failure
            // goes to the catch in load.
            if (e.code != 401) throw e
            val renewed = Account.renew(this)
            Api.todos(renewed.server, renewed.token)
        }
    }

    // ───────────────────────── 渲染 ─────────────────────────

    private fun applyFilter() {
        // For example, with keys a, b and c in all and done = {b}: OPEN shows a and c, DONE shows
        // b, and ALL shows all three.
        shown = when (filter) {
            Filter.OPEN -> all.filter { it.key !in done }
            Filter.DONE -> all.filter { it.key in done }
            Filter.ALL -> all
        }
        adapter.notifyDataSetChanged()

        // Counted over all, whatever filter is active.
        val openCount = all.count { it.key !in done }
        b.sub.text = "未完成 $openCount 条 / 共 ${all.size} 条" +
            (if (truncatedNote.isNotEmpty()) "  $truncatedNote" else "")

        // Only an empty all shows this hint; a filter that matches nothing just shows an empty
        // list.
        if (all.isEmpty()) {
            b.loading.visibility = View.VISIBLE
            b.hint.text = "还没有待办。\n纪要里的「待办事项」会自动汇总到这里。"
        }
    }

    private fun toggle(t: Todo) {
        val nowDone = t.key !in done
        if (nowDone) done += t.key else done -= t.key
        prefs.setTodoDone(t.key, nowDone)
        applyFilter()
    }

    private inner class TodoAdapter : BaseAdapter() {
        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // On first inflation the binding is stored in the root's tag, and a recycled row
            // reuses it.
            val binding = if (convertView == null) {
                ItemTodoBinding.inflate(layoutInflater, parent, false)
                    .also { it.root.tag = it }
            } else convertView.tag as ItemTodoBinding

            val t = shown[position]
            val isDone = t.key in done

            binding.what.text = t.what
            // 打勾了就划掉并变淡——这样一眼就分得清「做了」和「没做」
            binding.what.paintFlags = if (isDone) binding.what.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            else binding.what.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            binding.what.alpha = if (isDone) 0.45f else 1f

            binding.whowhen.text = "负责人 ${t.who.ifEmpty { "未明确" }} · 时限 ${t.whenText.ifEmpty { "未明确" }}"

            binding.from.text = buildString {
                // A time shorter than 16 characters is left out, and only the title is shown.
                if (t.time.length >= 16) append(t.time.substring(0, 16)).append(" · ")
                append(t.title.ifEmpty { "（未命名会议）" })
            }

            binding.check.isChecked = isDone
            // CheckBox 自己处理打勾；不抢焦点，整行点击仍能打开纪要
            binding.check.isClickable = true
            // Because the box is not focusable, a tap on the rest of the row still reaches the
            // list's item click.
            binding.check.isFocusable = false
            // The listener is set again on every bind, so a recycled row toggles its current item.
            binding.check.setOnClickListener { toggle(t) }
            return binding.root
        }
    }

    private lateinit var adapter: TodoAdapter
}
