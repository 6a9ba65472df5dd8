/*
 * Shows the account and device settings page and keeps it current: each row's click opens a system
 * settings page, a dialog or another activity, and refresh() rebuilds every value label from
 * Prefs, permission checks and SummaryCache. refresh() runs from onResume, when the fragment is
 * shown again, and after each change the page makes itself. Turning on the quick notification may
 * go through an asynchronous runtime permission request, and pendingQuickOn carries that pending
 * turn-on into the result callback. The binding exists only between onCreateView and
 * onDestroyView, so callbacks that can arrive later check _b or context first.
 */
package com.lanbevan.app.ui

import android.Manifest
import android.app.StatusBarManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanbevan.app.BuildConfig
import com.lanbevan.app.R
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Account
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.FragmentMeBinding
import com.lanbevan.app.quick.QuickNotify
import com.lanbevan.app.quick.RecordTileService
import com.lanbevan.app.quick.RecordWidget
import com.lanbevan.app.rec.RecordService
import com.lanbevan.app.rec.RecorderState

/** 「我的」页：设备适配、收音方式、账号和本机缓存等设置。 */
class MeFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; b throws outside that window, so code that
     * may run after the view is gone reads _b instead.
     */
    private var _b: FragmentMeBinding? = null
    private val b get() = _b!!

    /**
     * Set only by toggleQuick just before it launches the notification permission request, so the
     * result callback knows the user was turning the quick notification on.
     */
    private var pendingQuickOn = false

    /**
     * Registered in a property initializer because activity result launchers must be registered
     * before the fragment is started; the callback may still arrive when the fragment has no
     * context, hence the early return.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val ctx = context ?: return@registerForActivityResult
            // The preference is written only when the request came from toggleQuick and was
            // granted; a denial leaves quickNotify off and explains why.
            if (pendingQuickOn && granted) {
                Prefs(ctx).quickNotify = true
                QuickNotify.refresh(ctx)
            }
            if (pendingQuickOn && !granted) {
                toast("没有通知权限，通知栏按钮显示不出来")
            }
            // Cleared on every outcome so a later, unrelated permission result cannot switch the
            // option on.
            pendingQuickOn = false
            refresh()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentMeBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()

        b.rowWidget.setOnClickListener { addWidget() }
        b.rowTile.setOnClickListener { addTile() }
        b.rowQuick.setOnClickListener { toggleQuick() }
        // If the app is already exempt from battery optimization, tapping the row only shows a
        // toast and never reopens the request.
        b.rowBattery.setOnClickListener {
            if (SystemSettings.ignoringBattery(ctx)) toast("已经关掉了，不用再设")
            else SystemSettings.requestIgnoreBattery(ctx)
        }
        b.rowAppSettings.setOnClickListener { SystemSettings.openAppDetails(ctx) }
        // The row acts only while the microphone permission is missing; once it is granted, a tap
        // does nothing.
        b.rowMic.setOnClickListener {
            if (!RecordService.hasMicPermission(ctx)) SystemSettings.openAppDetails(ctx)
        }
        b.rowNotif.setOnClickListener { SystemSettings.openNotificationSettings(ctx) }
        b.rowSource.setOnClickListener { chooseSource() }
        b.rowTodos.setOnClickListener { startActivity(Intent(ctx, TodoActivity::class.java)) }
        b.rowCache.setOnClickListener { confirmClearCache() }
        b.rowAccount.setOnClickListener { accountTap() }
        b.rowLogout.setOnClickListener { confirmLogout() }
        b.rowServer.setOnClickListener {
            // 已登录时要先退出登录，才能在登录页改服务器
            if (Prefs(ctx).registered) toast("退出登录后，在登录页可以改服务器地址")
            else startActivity(Intent(ctx, AuthActivity::class.java))
        }
        b.rowPrivacy.setOnClickListener {
            MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_body)
                .setPositiveButton("知道了", null)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    // 从隐藏切回显示时 onResume 不会再来，这里补一次刷新。
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    override fun onDestroyView() {
        // The binding is dropped before super so nothing keeps the destroyed view hierarchy alive.
        _b = null
        super.onDestroyView()
    }

    private fun refresh() {
        // Returns quietly when the view or context is gone, because permission and dialog
        // callbacks can call this after onDestroyView.
        val b = _b ?: return
        val ctx = context ?: return
        val prefs = Prefs(ctx)

        b.valBattery.text = if (SystemSettings.ignoringBattery(ctx)) "已关闭 ✓" else "未关闭 · 去关闭 ›"
        b.valMic.text = if (RecordService.hasMicPermission(ctx)) "已允许" else "未允许 · 去设置 ›"
        b.valNotif.text = if (SystemSettings.notificationsAllowed(ctx)) "已允许" else "未允许 · 去设置 ›"

        b.swQuick.isChecked = prefs.quickNotify
        // Looks up the stored audio source in sources and keeps the text before the full-width
        // parenthesis, e.g. "麦克风（默认）" becomes "麦克风"; a stored value not in the list also shows
        // "麦克风".
        b.valSource.text = sources.firstOrNull { it.first == prefs.audioSource }
            ?.second?.substringBefore('（') ?: "麦克风"

        // stats returns (count, bytes); a count of 0 shows "没有" without a size, otherwise e.g. "3
        // 篇 · " plus Naming.size of the bytes.
        val (count, bytes) = SummaryCache.stats(ctx)
        b.valCache.text =
            if (count == 0) "没有" else "$count 篇 · ${Naming.size(bytes)}"

        b.valVersion.text = "v${BuildConfig.VERSION_NAME}"

        if (prefs.registered) {
            // The main label falls back from display to username to person, taking the first one
            // that is not empty.
            b.valAccount.text = prefs.display.ifEmpty { prefs.username.ifEmpty { prefs.person } }
            b.valAccountSub.text = "${prefs.username} · ${prefs.person}"
            b.rowLogout.visibility = View.VISIBLE
        } else {
            b.valAccount.text = "未登录 · 去登录 ›"
            b.valAccountSub.text = "登录后才能上传录音、查看纪要"
            b.rowLogout.visibility = View.GONE
        }
        b.valServer.text = prefs.server
    }

    private fun accountTap() {
        val ctx = context ?: return
        val prefs = Prefs(ctx)
        // Signed-out users go straight to the login screen; signed-in users get a details dialog
        // whose logout button still passes through confirmLogout's confirmation.
        if (!prefs.registered) {
            startActivity(Intent(ctx, AuthActivity::class.java))
            return
        }
        MaterialAlertDialogBuilder(ctx)
            .setTitle(prefs.display.ifEmpty { prefs.username })
            .setMessage(
                "用户名：${prefs.username}\n" +
                "账号目录：${prefs.person}\n\n" +
                "同一个账号在网页 ${prefs.server.removePrefix("https://")} 上也能登录，" +
                "看到的是同一份录音和纪要；网页上还能删除服务器上的录音。")
            .setPositiveButton("知道了", null)
            .setNegativeButton("退出登录") { _, _ -> confirmLogout() }
            .show()
    }

    private fun confirmLogout() {
        val ctx = context ?: return
        MaterialAlertDialogBuilder(ctx)
            .setTitle("退出登录？")
            .setMessage("手机里的录音不受影响；服务器上的录音和纪要还在，再登录就能看。存在本机的纪要副本会一起清掉。")
            .setPositiveButton("退出") { _, _ ->
                Account.logout(ctx)
                // The local summary copies are cleared together with the logout, and refresh then
                // hides the logout row because registered is no longer true.
                SummaryCache.clear(ctx)
                refresh()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // —— 加到桌面 ——

    private fun addWidget() {
        val ctx = requireContext()
        val mgr = AppWidgetManager.getInstance(ctx)
        // Short-circuits when the manager is missing or pinning is unsupported;
        // requestPinAppWidget returning false also counts as not done, so each of these cases ends
        // with the manual instructions.
        val done = mgr != null && mgr.isRequestPinAppWidgetSupported &&
            mgr.requestPinAppWidget(ComponentName(ctx, RecordWidget::class.java), null, null)
        if (!done) {
            // 不支持一键添加时给出手动路径
            howTo(
                title = "放到桌面",
                text = "长按桌面空白处 → 选「小组件」（有的手机叫「窗口小工具」「服务卡片」）→ 找到「录音纪要」→ 拖到桌面。"
            )
        }
    }

    private fun addTile() {
        val ctx = requireContext()
        // StatusBarManager.requestAddTileService is available only from API 33, so older systems
        // get the manual steps.
        if (Build.VERSION.SDK_INT < 33) {
            howTo(
                title = "放到下拉菜单",
                text = "下拉通知栏 → 点「编辑」（铅笔或齿轮图标）→ 找到「开始录音」→ 拖到上面的开关区。"
            )
            return
        }
        val sbm = ctx.getSystemService(StatusBarManager::class.java)
        // A missing StatusBarManager service takes the same manual path.
        if (sbm == null) {
            howTo(
                title = "放到下拉菜单",
                text = "下拉通知栏 → 点「编辑」（铅笔或齿轮图标）→ 找到「开始录音」→ 拖到上面的开关区。"
            )
            return
        }
        // Any exception thrown by the request also falls back to the manual instructions instead
        // of crashing the page.
        try {
            sbm.requestAddTileService(
                ComponentName(ctx, RecordTileService::class.java),
                getString(R.string.tile_label),
                Icon.createWithResource(ctx, R.drawable.ic_stat_mic),
                ctx.mainExecutor
            ) { result ->
                when (result) {
                    // The result callback runs on the main executor, possibly after the user has
                    // left the page; the fallback branch checks isAdded before showing a dialog.
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ->
                        toast("已添加到下拉菜单")
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED ->
                        toast("下拉菜单里已经有了")
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> { /* 用户取消了 */ }
                    else -> if (isAdded) howTo(
                        title = "放到下拉菜单",
                        text = "下拉通知栏 → 点「编辑」（铅笔或齿轮图标）→ 找到「开始录音」→ 拖到上面的开关区。"
                    )
                }
            }
        } catch (e: Exception) {
            howTo(
                title = "放到下拉菜单",
                text = "下拉通知栏 → 点「编辑」（铅笔或齿轮图标）→ 找到「开始录音」→ 拖到上面的开关区。"
            )
        }
    }

    // —— 开关 ——

    private fun toggleQuick() {
        val ctx = requireContext()
        val prefs = Prefs(ctx)

        // Turning off needs no checks; turning on first requires the microphone permission and
        // then, on API 33+, the notification permission before the preference is written.
        if (prefs.quickNotify) {
            prefs.quickNotify = false
            QuickNotify.refresh(ctx)
            refresh()
            return
        }
        if (!RecordService.hasMicPermission(ctx)) {
            toast("先在「录音」页录一次、允许麦克风，再打开这个")
            return
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older systems this
        // check is skipped; when a request is launched, the rest of the turn-on happens in
        // notifPermission's callback.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            pendingQuickOn = true
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        prefs.quickNotify = true
        QuickNotify.refresh(ctx)
        refresh()
        // 系统层面如果把通知关了，条目照样发不出来，得提醒到用户
        if (!SystemSettings.notificationsAllowed(ctx)) {
            toast("通知被关掉了，按钮显示不出来。请在系统设置里打开「录音纪要」的通知")
        }
    }

    // —— 收音方式 ——

    private val sources = listOf(
        MediaRecorder.AudioSource.MIC to "麦克风（默认）",
        MediaRecorder.AudioSource.CAMCORDER to "摄像模式（部分手机远处的声音更清楚）",
        MediaRecorder.AudioSource.VOICE_RECOGNITION to "语音识别模式（不做降噪和自动增益）"
    )

    private fun chooseSource() {
        val ctx = requireContext()
        // The audio source cannot be changed while a recording is active.
        if (RecorderState.current.active) {
            toast("录音结束后再改")
            return
        }
        val prefs = Prefs(ctx)
        // indexOfFirst gives -1 when the stored source is not in the list; coercing it to 0
        // preselects the microphone entry.
        val checked = sources.indexOfFirst { it.first == prefs.audioSource }.coerceAtLeast(0)
        MaterialAlertDialogBuilder(ctx)
            .setTitle("收音方式（下次录音生效）")
            .setSingleChoiceItems(
                sources.map { it.second }.toTypedArray(), checked
            ) { dialog, which ->
                prefs.audioSource = sources[which].first
                // The label is refreshed and the dialog is closed as soon as an item is picked, so
                // there is no confirm button.
                refresh()
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // —— 存储 ——

    private fun confirmClearCache() {
        val ctx = requireContext()
        val count = SummaryCache.stats(ctx).first
        // With nothing cached, tapping the row does nothing and no dialog appears.
        if (count == 0) return
        MaterialAlertDialogBuilder(ctx)
            .setTitle("清空存在本机的纪要？")
            .setMessage("只清手机里的副本，服务器上的纪要不受影响，下次点开会重新下载。")
            .setPositiveButton("清空") { _, _ ->
                SummaryCache.clear(ctx)
                refresh()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // —— 小工具 ——

    private fun howTo(title: String, text: String) {
        // Skips the dialog when the fragment is detached, which can happen when it is called from
        // the tile request callback.
        val ctx = context ?: return
        MaterialAlertDialogBuilder(ctx)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton("知道了", null)
            .show()
    }

    private fun toast(s: String) {
        // Does nothing without a context, so it is safe to call from late callbacks.
        context?.let { Toast.makeText(it, s, Toast.LENGTH_LONG).show() }
    }
}
