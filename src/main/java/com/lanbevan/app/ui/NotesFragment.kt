package com.lanbevan.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanbevan.app.R
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Item
import com.lanbevan.app.data.Kind
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.data.Renamer
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Storage
import com.lanbevan.app.databinding.FragmentNotesBinding
import com.lanbevan.app.databinding.ItemNoteBinding
import com.lanbevan.app.imports.ImportActivity
import com.lanbevan.app.net.Api
import com.lanbevan.app.net.ApiException
import com.lanbevan.app.net.JobState
import com.lanbevan.app.net.PipelineStatus
import com.lanbevan.app.upload.UploadService

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

/** Library tab: local recordings plus server-only jobs, re-described in
 *  one place ([rebuild]) whenever one of the inputs — the jobs snapshot,
 *  the pipeline snapshot, the library — changes. All of them update on
 *  the UI thread.
 *
 *  A failed jobs fetch other than a lost login is shown as the note
 *  "暂时连不上服务器（原因），下面是手机里的记录"; the last jobs seen
 *  are kept and shown below it. */
class NotesFragment : Fragment() {

    private var _b: FragmentNotesBinding? = null
    /**
     * Throws once the view is destroyed. Code that can run after that (posted results, dialogs,
     * the picker request) checks _b instead.
     */
    private val b get() = _b!!

    /**
     * Fetch results are posted back here, so jobs, pipeline, jobsError, fetching and rows are only
     * touched on the main thread and need no lock.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** The rows on screen, each with the view it produced. Taps act on
     *  this view instead of describing the row again, so they match what
     *  the user saw. */
    private var rows: List<Pair<Item, RowView>> = emptyList()
    private var jobs: Map<String, JobState> = emptyMap()
    private var pipeline: PipelineStatus.Snapshot? = null
    /** Last jobs fetch outcome: a 401 when logged out says nothing; a
     *  real error ("暂时连不上服务器（原因）") is said plainly. */
    private var jobsError = ""

    private val adapter = RowAdapter()
    private val timeFmt = SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)

    /** Picked files go to [ImportActivity] the same way shared files do.
     *  Before the view exists the request waits in [pendingPicker]. */
    private val picker = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> if (uris.isNotEmpty()) openImport(uris) }

    private var pendingPicker = false

    /**
     * Kept as one instance so onStop removes the same listener that onStart added; a fresh lambda
     * there would not match it.
     */
    private val libListener = { -> rebuild() }

    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View {
        _b = FragmentNotesBinding.inflate(i, c, false)
        return b.root
    }

    override fun onViewCreated(v: View, s: Bundle?) {
        b.list.adapter = adapter
        b.btnImport.setOnClickListener { launchPicker() }
        b.btnRefresh.setOnClickListener {
            // Logged out: go to sign-in instead of fetching.
            if (!Prefs(requireContext()).registered) {
                startActivity(Intent(requireContext(), AuthActivity::class.java))
                return@setOnClickListener
            }
            fetchJobs()
        }
        b.todoEntry.setOnClickListener {
            startActivity(Intent(requireContext(), TodoActivity::class.java))
        }
        b.list.setOnItemClickListener { _, _, i, _ ->
            rows.getOrNull(i)?.also { (item, rv) -> onRowTap(item, rv) }
        }
        b.list.setOnItemLongClickListener { _, _, i, _ ->
            rows.getOrNull(i)?.also { (item, _) -> rowMenu(item) }
            // Returning true uses up the long press, so the item click does not also fire.
            true
        }
        // Handled after the listeners are set, so a picker asked for before the view existed opens
        // now.
        if (pendingPicker) {
            pendingPicker = false
            launchPicker()
        }
    }

    override fun onStart() {
        super.onStart()
        Library.addListener(libListener)
        rebuild()
        // A tab that starts hidden does not poll until onHiddenChanged shows it.
        if (!isHidden) startPolling()
    }

    override fun onStop() {
        Library.removeListener(libListener)
        ui.removeCallbacks(poll)
        super.onStop()
    }

    /** Hidden tabs do not poll. */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) ui.removeCallbacks(poll) else {
            rebuild()
            startPolling()
        }
    }

    override fun onDestroyView() {
        _b = null
        super.onDestroyView()
    }

    // --- Polling every 30 seconds while visible ---

    private val poll = object : Runnable {
        override fun run() {
            fetchJobs()
            // fetchJobs returns at once and does its work on a thread, so polls start 30 seconds
            // apart however long a fetch takes. A poll that finds a fetch still running does
            // nothing.
            ui.postDelayed(this, 30_000)
        }
    }

    private var fetching = false

    private fun startPolling() {
        // Removing first keeps a single poll loop when onStart and onHiddenChanged both start
        // polling.
        ui.removeCallbacks(poll)
        ui.post(poll)
    }

    /** Launches the picker now if the view exists, otherwise once
     *  onViewCreated runs (pendingPicker). */
    fun requestPicker() {
        if (_b != null) launchPicker() else pendingPicker = true
    }

    private fun launchPicker() = picker.launch(
        arrayOf("audio/*", "video/mp4", "application/ogg", "application/octet-stream"),
    )

    private fun openImport(uris: List<Uri>) {
        startActivity(
            Intent(requireContext(), ImportActivity::class.java)
                .setAction(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris)),
        )
    }

    /** One fetch at a time. A 401 tries to renew the login once and then
     *  counts as logged out. */
    private fun fetchJobs() {
        // The application context is taken so the worker thread keeps no reference to the
        // activity. A detached fragment does not fetch.
        val ctx = context?.applicationContext ?: return
        if (fetching || !Prefs(ctx).registered) return
        // Reset only inside the posted result, so it stays set until the outcome has been applied.
        fetching = true
        thread(name = "jobs") {
            val r = runCatching {
                try {
                    val p = Prefs(ctx)
                    Api.jobs(p.server, p.token)
                } catch (e: ApiException) {
                    if (e.code == 401) {
                        // A failed renewal is ignored. Either way this round counts as logged out
                        // and shows no error; a later fetch reads the token from Prefs again.
                        runCatching { Account.renew(ctx) }
                        throw Account.NotLoggedIn()
                    }
                    throw e
                }
            }
            ui.post {
                // This runs even if the view is gone by now. The state is still stored, and
                // rebuild then returns early.
                fetching = false
                r.onSuccess {
                    jobs = it
                    // The pipeline snapshot is taken only after a successful fetch, so it changes
                    // together with jobs.
                    pipeline = PipelineStatus.last
                    jobsError = ""
                }.onFailure { e ->
                    jobsError = if (e !is Account.NotLoggedIn) {
                        "暂时连不上服务器（${e.message ?: "网络错误"}），下面是手机里的记录"
                    } else ""
                }
                rebuild()
            }
        }
    }

    // --- The one path that builds rows ---

    private fun rebuild() {
        // Without a view nothing is drawn. The fields stay as they are, and onStart or
        // onHiddenChanged draws them later.
        val bd = _b ?: return
        val local = Library.all()
        // Server jobs with no local item of the same rel become
        // remote-only rows; otherwise the local item owns the row.
        val owned = local.mapNotNull { it.rel.ifEmpty { null } }.toSet()
        // The "remote:" id prefix is how confirmDelete and metaOf recognize these rows.
        val orphans = jobs.filterKeys { it !in owned }.map { (rel, js) ->
            Item(
                id = "remote:$rel",
                kind = if (rel.startsWith("导入/")) Kind.IMPORT else Kind.RECORD,
                name = rel.substringAfterLast('/'),
                createdAt = js.mtime,
                rel = rel,
                state = State.UPLOADED,
            )
        }
        // The sort is stable, so a local item and an orphan with the same time keep the local item
        // first.
        rows = (local + orphans).sortedByDescending { it.createdAt }
            .map { item -> item to NoteRow.describe(item, jobs[item.rel], pipeline) }
        adapter.notifyDataSetChanged()
        bd.empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE

        // Todos counted over finished summaries only.
        val todoN = jobs.values.filter { it.state == "done" }.sumOf { it.todos }
        bd.todoEntrySub.text = when {
            todoN > 0 -> "所有纪要里共 $todoN 条待办"
            else -> "所有纪要里的待办汇总在一起"
        }

        // One hint line, in priority order: login, fetch error, paused
        // transcription.
        val p = pipeline
        // Counts as logged out while detached, which shows the login hint.
        val reg = context?.let { Prefs(it).registered } == true
        val net = when {
            !reg -> LOGIN_HINT
            jobsError.isNotEmpty() -> jobsError
            p != null && !p.ok ->
                "服务器转写暂停中：${p.why}。上传照常收，恢复后自动处理，录音不会丢；运营方已收到提醒。"
            else -> ""
        }
        bd.netHint.text = net
        bd.netHint.visibility = if (net.isEmpty()) View.GONE else View.VISIBLE
        context?.let {
            // Red for an error or a paused pipeline when logged in; the brand color for the login
            // invitation.
            bd.netHint.setTextColor(ContextCompat.getColor(it, if (reg) R.color.bad else R.color.brand_dark))
        }
        // Set on every rebuild, so the login listener is cleared once the user is registered.
        bd.netHint.setOnClickListener(
            if (reg) null else View.OnClickListener { startActivity(Intent(requireContext(), AuthActivity::class.java)) },
        )
    }

    /** The row's action was decided by [NoteRow]; this only carries it out. */
    private fun onRowTap(item: Item, rv: RowView) {
        val c = context ?: return
        when (rv.action) {
            RowAction.VIEW -> startActivity(
                Intent(c, SummaryActivity::class.java).putExtra("rel", item.rel).putExtra("title", rv.title),
            )
            RowAction.UPLOAD, RowAction.RETRY -> confirmUpload(item)
            // No action: repeat the row's note, if any.
            RowAction.NONE -> if (rv.note.isNotEmpty()) toast(rv.note)
        }
    }

    /** Asks before uploading, showing the recording's length and size. */
    private fun confirmUpload(item: Item) {
        val c = context ?: return
        if (!Prefs(c).registered) {
            toast("先登录，再上传")
            startActivity(Intent(c, AuthActivity::class.java))
            return
        }
        val meta = listOf(
            item.durationMs.takeIf { it > 0 }?.let { Naming.duration(it) },
            item.bytes.takeIf { it > 0 }?.let { Naming.size(it) },
        ).filterNotNull().joinToString(" · ")
        MaterialAlertDialogBuilder(c)
            .setTitle("上传并生成纪要？")
            .setMessage("「${item.name}」${if (meta.isEmpty()) "" else "（$meta）"}会上传到服务器，转成文字后由 AI 生成纪要。")
            .setPositiveButton("上传") { _, _ ->
                if (!UploadService.enqueue(c, listOf(item.id))) toast("没能开始上传，请再点一次")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun rowMenu(item: Item) {
        val c = context ?: return
        MaterialAlertDialogBuilder(c)
            .setTitle(item.name)
            .setItems(arrayOf("重命名", "从手机删除")) { _, w ->
                if (w == 0) confirmRename(item) else confirmDelete(item)
            }
            .show()
    }

    /** Only the base name is editable; the extension is kept. Items that
     *  [Renamer.blocker] refuses are not offered the dialog. */
    private fun confirmRename(item: Item) {
        val c = context ?: return
        Renamer.blocker(item)?.let {
            toast(it)
            return
        }
        val dot = item.name.lastIndexOf('.')
        // dot > 0 means a name like ".m4a" has no extension. Example: "会议.m4a" gives the base "会议"
        // and the extension ".m4a".
        val ext = if (dot > 0) item.name.substring(dot) else ""
        val edit = EditText(c).apply {
            setText(if (dot > 0) item.name.substring(0, dot) else item.name)
            setSelection(text.length)
            setSingleLine(true)
        }
        // 20dp in pixels. At density 3 that is 60px on the sides and 30px on top.
        val pad = (20 * c.resources.displayMetrics.density).toInt()
        val box = FrameLayout(c).apply { setPadding(pad, pad / 2, pad, 0); addView(edit) }
        // An uploaded recording is renamed on the phone only.
        val appOnly = if (item.state == State.UPLOADED)
            "已上传的录音只改手机上的名字，服务器和纪要仍用原名。\n"
        else ""
        MaterialAlertDialogBuilder(c)
            .setTitle("重命名")
            .setMessage(appOnly + "扩展名 $ext 会保留；项目编号写成 [1042] 放在开头。")
            .setView(box)
            .setPositiveButton("改名") { _, _ ->
                Renamer.rename(item, edit.text.toString())
                    .onSuccess { toast("已改名为「$it」") }
                    .onFailure { toast(it.message ?: "改名失败") }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun confirmDelete(item: Item) {
        val c = context ?: return
        // A server-only row has nothing on the phone to delete.
        if (item.id.startsWith("remote:")) {
            MaterialAlertDialogBuilder(c)
                .setTitle("这条只在服务器上")
                .setMessage("手机里已经没有这条录音。服务器上的录音和纪要目前不能在 App 里删除，需要删除请联系提供这个 App 的人。")
                .setPositiveButton("知道了", null)
                .show()
            return
        }
        // Items that are still recording, queued, uploading or interrupted cannot be deleted.
        if (item.state in setOf(State.RECORDING, State.QUEUED, State.UPLOADING, State.INTERRUPTED)) {
            toast("正在录音、上传或整理中的，先等它完成"); return
        }
        val warn = if (item.state == State.UPLOADED)
            "只删除手机里的录音文件，服务器上的纪要不受影响。" else "这条录音还没上传，删了就找不回来了。"
        MaterialAlertDialogBuilder(c)
            .setTitle("从手机删除「${item.name}」？")
            .setMessage(warn)
            .setPositiveButton("删除") { _, _ ->
                // For an import, the folder holding its file is deleted.
                if (item.kind == Kind.IMPORT && item.file.isNotEmpty()) {
                    Storage.deleteOwned(c, File(item.file).parent ?: "")
                } else {
                    Storage.deleteOwned(c, item.file)
                }
                // The files are deleted before the library entry is removed.
                Storage.deleteOwned(c, item.session)
                Library.remove(item.id)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun metaOf(item: Item): String = buildList {
        if (item.kind == Kind.IMPORT) add("导入")
        if (item.createdAt > 0) add(timeFmt.format(Date(item.createdAt)))
        if (item.durationMs > 0) add(Naming.duration(item.durationMs))
        if (item.bytes > 0) add(Naming.size(item.bytes))
        if (item.id.startsWith("remote:")) add("手机里已删除")
    }.joinToString(" · ")

    private fun toast(s: String) {
        val c: Context = context ?: return
        Toast.makeText(c, s, Toast.LENGTH_LONG).show()
    }

    private inner class RowAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(i: Int) = rows[i]
        /**
         * Positions are used as ids, so ids are not stable across rebuilds.
         */
        override fun getItemId(i: Int) = i.toLong()

        override fun getView(i: Int, convert: View?, parent: ViewGroup): View {
            // The binding was stored in the tag when the view was inflated, so a recycled view
            // reuses it.
            val row = convert?.let { it.tag as ItemNoteBinding }
                ?: ItemNoteBinding.inflate(layoutInflater, parent, false).also { it.root.tag = it }
            val (item, view) = rows[i]
            val ctx = parent.context

            row.title.text = view.title
            row.state.text = view.pill
            val (bg, fg) = when (view.pillStyle) {
                Pill.IDLE -> R.drawable.bg_pill_idle to R.color.text_muted
                Pill.BUSY -> R.drawable.bg_pill_busy to R.color.busy
                Pill.OK -> R.drawable.bg_pill_ok to R.color.ok
                Pill.BAD -> R.drawable.bg_pill_bad to R.color.bad
            }
            row.state.setBackgroundResource(bg)
            row.state.setTextColor(ContextCompat.getColor(ctx, fg))
            row.oneline.text = view.oneline
            row.oneline.visibility = if (view.oneline.isEmpty()) View.GONE else View.VISIBLE
            row.meta.text = metaOf(item)

            row.note.text = view.note
            row.note.visibility = if (view.note.isEmpty()) View.GONE else View.VISIBLE
            // The note is red only when the pill is BAD.
            row.note.setTextColor(
                ContextCompat.getColor(
                    ctx,
                    if (view.pillStyle == Pill.BAD) R.color.bad else R.color.text_muted,
                ),
            )

            val label = when (view.action) {
                RowAction.UPLOAD -> "上传并生成纪要"
                RowAction.RETRY -> "重新上传"
                RowAction.VIEW -> "看纪要"
                RowAction.NONE -> ""
            }
            row.action.text = label
            row.action.visibility = if (label.isEmpty()) View.GONE else View.VISIBLE
            // The button acts on the same RowView as a tap on the row.
            row.action.setOnClickListener { onRowTap(item, view) }

            return row.root
        }
    }

    companion object {
        const val LOGIN_HINT = "登录后才能上传录音、查看纪要。点这里登录 ›"
    }
}
