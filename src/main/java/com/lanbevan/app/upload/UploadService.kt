/*
 * Runs a foreground service that uploads recording segments one at a time. onStartCommand enters
 * the foreground, marks eligible ids queued and adds them to the shared companion queue, then
 * starts a single worker thread unless one is already running. work drains that queue through
 * uploadOne, or the test seam, and counts results. When the worker ends it posts finish to the
 * main thread, which either starts a new worker for ids that arrived meanwhile or posts a summary
 * and stops. onTimeout sets abort and fails whatever is still queued.
 */
package com.lanbevan.app.upload

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lanbevan.app.Notifications
import com.lanbevan.app.R
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Library
import com.lanbevan.app.data.State
import com.lanbevan.app.data.Transitions
import com.lanbevan.app.net.Api
import com.lanbevan.app.net.ApiException
import java.io.File
import java.io.IOException
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread

/**
 * 把录音文件一份一份传到服务器的前台服务。
 *
 *  - [enqueue]-[onStartCommand]：只挑能传的段放进队列，不碰文件、不碰网络。
 *  - [work]：在后台线程里串行上传；网络错就退避重试，最终失败会标到段上。
 */
class UploadService : Service() {

    /**
     * These counters are reset only on a fresh start in onStartCommand, not when finish restarts a
     * worker, so a restarted worker's results add to the same summary.
     */
    private var doneCount = 0
    private var failCount = 0
    /**
     * Holds the elapsedRealtime milliseconds of the last progress update; it is kept across
     * segments, so the one-second throttle carries over from one file to the next.
     */
    private var lastNotify = 0L
    // 主线程的钩子：finish() 和 onStartCommand 的入队都在主线程跑，
    // 免得队列里明明排着的段被 stopSelf 截掉。
    private val main = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 必须第一件事就进前台，不论后面走哪条岔路。
        val ids = intent?.getStringArrayListExtra(EXTRA_IDS).orEmpty()
        // A pct of -1 means no progress bar is drawn, per the check in notification().
        val n = notification("准备上传…", null, -1)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // It uses id 3001, the same as notifyProgress, so later progress updates replace this
            // foreground notification instead of adding new ones.
            startForeground(3001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else startForeground(3001, n)
        for (id in ids) {
            val r = Library.get(id) ?: continue
            if (!Transitions.canUpload(r)) continue
            // This skips duplicates, so tapping upload twice for one segment queues it once.
            if (id in queue) continue
            // The state is updated before adding, because work only uploads records whose state is
            // QUEUED.
            Library.update(id, Transitions::queued)
            queue.add(id)
            // 这一段重新排上了，之前留着的那条通知就没用了。
            runCatching { getSystemService(NotificationManager::class.java).cancel(savedNotifId(id)) }
        }
        if (running) return START_NOT_STICKY   // 正在上传，这一批已经塞进队列了
        // The queue is empty when every id was missing, ineligible or already queued; the
        // notification just shown is removed before stopping.
        if (queue.isEmpty()) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY }
        // abort is cleared here, so an earlier timeout does not block a new batch.
        running = true; abort = false; doneCount = 0; failCount = 0
        thread(name = "upload") { work() }
        return START_NOT_STICKY
    }

    private fun work() {
        try {
            while (!abort) {
                // poll does not block, so the worker exits as soon as the queue is empty; ids that
                // arrive after that are picked up by finish.
                val id = queue.poll() ?: break
                val r = Library.get(id) ?: continue
                // 只传仍在排队状态的段。
                if (r.state != State.QUEUED) continue
                val done = uploadSeam?.invoke(this, id) ?: uploadOne(id)
                // The lock is needed because onTimeout also adds to failCount, from the main
                // thread.
                synchronized(this) { if (done) doneCount++ else failCount++ }
            }
        } finally {
            // 收拾放 finally：work() 不论怎么结束，running 都得回到 false，否则后续入队都会被吞掉。
            // finish() 交给主线程跑，和 onStartCommand 的入队不会交错。
            running = false
            main.post { finish() }
        }
    }

    private fun uploadOne(id: String): Boolean {
        // A record that vanished counts as a failure without any state change.
        val r = Library.get(id) ?: return false
        val src = File(r.file)
        if (!src.isFile) {
            Library.update(id) { Transitions.failed(it, "手机上的录音文件不见了") }
            return false
        }
        Library.update(id, Transitions::uploading)

        var lastErr = ""
        // There are at most three attempts, with a 5 s wait before the second and a 20 s wait
        // before the third; a 401, another 4xx or an unexpected exception leaves the loop early.
        for (attempt in 0..2) {
            if (attempt > 0) SystemClock.sleep(if (attempt == 1) 5_000L else 20_000L)
            try {
                val acc = Account.ensure(this)
                // This snapshot of the remaining queue length is only used for the "more to come"
                // text in the notification.
                val left = queue.size
                Api.upload(acc.server, acc.token, src, r.rel, r.createdAt) { sent, total ->
                    // 进度通知最多一秒一次，传完那一下总要报。
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastNotify < 1000 && sent != total) return@upload
                    lastNotify = now
                    // For example, 512 of 2048 bytes gives 25; a total of 0 shows 0 instead of
                    // dividing by zero.
                    val pct = if (total > 0) (sent * 100 / total).toInt() else 0
                    notifyProgress(
                        "正在上传 $pct%" + if (left > 0) "（后面还有 $left 份）" else "",
                        r.name, pct
                    )
                }
                Library.update(id) { Transitions.uploaded(it, System.currentTimeMillis()) }
                return true
            } catch (e: ApiException) {
                Log.w(TAG, "上传失败 HTTP ${e.code}", e)
                if (e.code == 401) {
                    // Renewal is attempted only for 401s that are not NotLoggedIn, and a failure
                    // while renewing is swallowed.
                    if (e !is Account.NotLoggedIn)
                        runCatching { Account.renew(this) }
                    lastErr = NOT_LOGGED_IN
                    break  // 重也没用，等人回来登录
                }
                lastErr = e.message ?: "HTTP ${e.code}"
                // For example, a 503 waits and retries, while a 404 stops at once; if the last
                // attempt fails with a 5xx, the loop simply ends and its message is recorded.
                if (e.code !in 400..499) continue  // 其它错误退避再试
                break                              // 4xx 重试没用
            } catch (e: IOException) {
                Log.w(TAG, "网络错误", e)
                // There is no break here, so network errors use the remaining attempts.
                lastErr = "网络不通：" + (e.message ?: "连接失败")
            } catch (e: Exception) {
                // 未知的失败也要记到段上，不能让它静悄悄地停在 QUEUED。
                Log.e(TAG, "上传异常", e)
                lastErr = e.message ?: e.javaClass.simpleName
                break
            }
        }
        // This line is reached after a break or after all three attempts fail, and it records the
        // last error seen.
        Library.update(id) { Transitions.failed(it, lastErr) }
        return false
    }

    /**
     * 前台服务到了系统给的时限时调用：停止继续上传，把队列里还等着的段标成失败，
     * 免得它们永远卡在 QUEUED。
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.w(TAG, "前台服务超时，系统要求停止上传（type=$fgsType）")
        // abort is read only between segments, so the current upload is not interrupted; should
        // the process die before it ends, start-up recovery marks that segment failed.
        abort = true                        // 正在传的那段让它跑完，别的标失败等用户手动重试
        // drainTo empties the queue, so the worker's next poll returns null and it stops after the
        // current segment.
        val pending = mutableListOf<String>()
        queue.drainTo(pending)
        for (id in pending) Library.update(id) {
            Transitions.failed(it, "上传时间太长，被系统暂停了；点「重新上传」继续")
        }
        // Drained segments are counted as failures in the summary.
        synchronized(this) { failCount += pending.size }
        // The system allows only a few seconds after the time limit, so the service stops now,
        // even with a worker still running.
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    /** 上传尽头：把结果用通知说清楚。 */
    private fun finish() {
        // running can already be true if onStartCommand started a worker between the post and this
        // call.
        if (running) return                 // 已经有工作线程在跑
        // 工作线程退出后又有段入队：接着传，不 stopSelf。
        if (queue.isNotEmpty() && !abort) {
            running = true
            thread(name = "upload") { work() }
            return
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        // For example, 3 done and 0 failed gives the first text, 0 and 2 the second, and 2 and 1
        // the third.
        val text = when {
            failCount == 0 ->
                "已上传 $doneCount 份。服务器正在转写，几分钟后回来看纪要。"
            doneCount == 0 ->
                "$failCount 份没传上去，打开 App 看原因，可以重新上传。"
            else ->
                "已上传 $doneCount 份，$failCount 份没传上去（打开 App 看原因）。"
        }
        val n = NotificationCompat.Builder(this, Notifications.ALERT)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle(if (failCount == 0) "上传完成" else "上传没有全部成功")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(Notifications.openApp(this, 20, "notes"))
            .setAutoCancel(true).build()
        // Id 3002 differs from the foreground id 3001, so this summary stays after stopForeground
        // removes the progress notification.
        runCatching { getSystemService(NotificationManager::class.java).notify(3002, n) }
        stopSelf()
    }

    private fun notification(title: String, sub: String?, pct: Int): Notification {
        val b = NotificationCompat.Builder(this, Notifications.UPLOAD)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentTitle(title)
            .setContentText(sub ?: "")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(Notifications.openApp(this, 21, "notes"))
        if (pct >= 0) b.setProgress(100, pct, false)
        return b.build()
    }

    private fun notifyProgress(title: String, sub: String, pct: Int) {
        runCatching {
            getSystemService(NotificationManager::class.java).notify(3001, notification(title, sub, pct))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "UploadService"

        /** 织入点：单测用它替换真正的上传，只验排队和失败处理的流程。 */
        internal var uploadSeam: ((UploadService, String) -> Boolean)? = null
        private const val EXTRA_IDS = "ids"
        const val NOT_LOGGED_IN = "请先登录后再上传（在「记录」页点「登录」）"

        /**
         * The queue and flags live in the companion, so they are shared by the main thread, the
         * worker and any later instance of the service.
         */
        private val queue = LinkedBlockingDeque<String>()
        @Volatile var running = false
            private set
        @Volatile private var abort = false

        /** 启动服务的方式，单测可以换掉。 */
        internal var starter: (Context, Intent) -> Unit =
            { ctx, intent -> ContextCompat.startForegroundService(ctx, intent) }

        /** 排上一批录音去上传；服务起不来时返回 false。 */
        fun enqueue(ctx: Context, ids: List<String>): Boolean {
            // This applies the same canUpload filter that onStartCommand uses; if nothing
            // qualifies, it returns true without starting the service.
            val eligible = ids.filter { Library.get(it)?.let(Transitions::canUpload) == true }
            if (eligible.isEmpty()) return true
            // Any exception from starting the service, for example the platform refusing a
            // foreground start, is reported as false.
            return try { starter(ctx, intent(ctx, eligible)); true } catch (e: Exception) {
                Log.w(TAG, "上传服务起不来", e); false
            }
        }

        /** 每段录音自己那条通知的 id。 */
        fun savedNotifId(id: String): Int = 7000 + (id.hashCode() and 0xFFF)

        /**
         * The per-id request code and action keep each segment's PendingIntent separate, so
         * FLAG_UPDATE_CURRENT does not overwrite the ids of another segment.
         */
        fun pendingUpload(ctx: Context, id: String): PendingIntent =
            PendingIntent.getForegroundService(
                ctx, id.hashCode(), intent(ctx, listOf(id)).setAction("upload:$id"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        /** 测试用：看入队时发出去的 Intent，不需要起服务。 */
        internal fun enqueueIntentForTest(ctx: Context, ids: List<String>): Intent =
            intent(ctx, ids)

        private fun intent(ctx: Context, ids: List<String>): Intent =
            Intent(ctx, UploadService::class.java)
                .putStringArrayListExtra(EXTRA_IDS, ArrayList(ids))
    }
}
