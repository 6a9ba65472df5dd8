/*
 * Record screen: starting passes tryStart, then the microphone permission, then the notification
 * permission on API 33+, then a one-time battery tip, and finally startNow, which checks the
 * project number and sends START to RecordService. Pause and stop buttons send further commands to
 * the service. UI changes come only from render, fed by RecorderState snapshots while the listener
 * is registered between onStart and onStop. The binding exists only between onCreateView and
 * onDestroyView, so callbacks that may run later check _b or context and return early.
 */
package com.lanbevan.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanbevan.app.R
import com.lanbevan.app.core.Levels
import com.lanbevan.app.core.Naming
import com.lanbevan.app.data.Prefs
import com.lanbevan.app.databinding.FragmentRecordBinding
import com.lanbevan.app.rec.RecordService
import com.lanbevan.app.rec.RecorderState

class RecordFragment : Fragment() {

    private var _b: FragmentRecordBinding? = null
    /**
     * Throws if used outside the view's lifetime; render reads _b directly so it can return
     * quietly instead.
     */
    private val b get() = _b!!

    // 页面还没 resume 时收到的开始请求，等 onResume 再处理
    private var pendingStart = false

    /**
     * Launchers have to be registered during fragment construction, which is why they are field
     * initialisers. A grant continues the chain at afterMic.
     */
    private val micPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) afterMic() else explainMicDenied()
    }

    /**
     * The result is ignored, so a refusal still leads to the battery tip and recording.
     */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        // 不管有没有给通知权限都继续录
        batteryTipThen { startNow() }
    }

    /**
     * Kept in a field so that onStop removes the same instance onStart added.
     */
    private val listener: (RecorderState.Snapshot) -> Unit = { render(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        _b = FragmentRecordBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.btnRec.setOnClickListener { tryStart() }
        // Prefilled with the project number saved by the last successful startNow.
        b.projectNo.setText(Prefs(requireContext()).lastProject)
        b.btnPause.setOnClickListener {
            // One button toggles: it sends RESUME when paused and PAUSE otherwise, based on the
            // service's current snapshot.
            val action = if (RecorderState.current.status == RecorderState.Status.PAUSED)
                RecordService.RESUME else RecordService.PAUSE
            RecordService.send(requireContext(), action)
        }
        b.btnStop.setOnClickListener { confirmStop() }
        // 点提示切到「我的」页
        b.quickHint.setOnClickListener {
            (activity as? MainActivity)?.select(R.id.tab_me)
        }
    }

    override fun onStart() {
        super.onStart()
        RecorderState.addListener(listener)
    }

    override fun onStop() {
        RecorderState.removeListener(listener)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before tryStart so a deferred request runs only once.
        if (pendingStart) {
            pendingStart = false
            tryStart()
        }
    }

    /** 页面可见时立刻开始录，否则等 onResume 再开始。 */
    fun requestStart() {
        if (isResumed) tryStart() else pendingStart = true
    }

    // ---- 开始录音的三道关卡：麦克风 → 通知 → 电池优化 ------------------

    private fun tryStart() {
        // Repeated taps while a recording is active do nothing.
        if (RecorderState.current.active) return
        val ctx = context ?: return
        // Missing microphone permission stops the chain here; the launcher callback picks it up
        // again.
        if (!RecordService.hasMicPermission(ctx)) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        afterMic()
    }

    private fun afterMic() {
        val ctx = context ?: return
        // The notification permission is requested at runtime only on API 33 and above; older
        // versions go straight to the battery step.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        batteryTipThen { startNow() }
    }

    /** 第一次开始录音前提醒关掉电池优化，只提醒一次；已忽略电池优化时直接开始。 */
    private fun batteryTipThen(then: () -> Unit) {
        val ctx = context ?: return
        val prefs = Prefs(ctx)
        // The dialog is skipped if it was ever shown or the app is already exempt from battery
        // optimisation.
        if (prefs.batteryTipShown || SystemSettings.ignoringBattery(ctx)) {
            then()
            return
        }
        // Marked as shown before display, so the tip never appears again, even if the user
        // dismisses it.
        prefs.batteryTipShown = true
        MaterialAlertDialogBuilder(ctx)
            .setTitle("录长会前，建议关掉电池优化")
            .setMessage(
                "不少手机会在后台把录音掐掉。关掉「电池优化」后，" +
                "锁屏、切到别的 App 也能一直录。\n\n" +
                "以后也可以在「我的」里设置。"
            )
            .setPositiveButton("先开始录音") { _, _ -> then() }
            .setNeutralButton("去关闭") { _, _ ->
                SystemSettings.requestIgnoreBattery(ctx)
            }
            .show()
    }

    private fun startNow() {
        val ctx = context ?: return
        // Null text becomes an empty string.
        val project = b.projectNo.text?.toString()?.trim().orEmpty()
        // An empty project number is allowed. Any other value must pass Naming.isProjectNo, or the
        // error stays on the box and nothing is sent.
        if (project.isNotEmpty() && !Naming.isProjectNo(project)) {
            b.projectNoBox.error = "项目编号是 4 位数字，比如 1042；不填也可以"
            return
        }
        b.projectNoBox.error = null
        // Saved only after validation passes, so an invalid number is never restored into the
        // field.
        Prefs(ctx).lastProject = project
        RecordService.send(ctx, RecordService.START, project)
    }

    /** 麦克风被拒绝后，引导去系统设置。 */
    private fun explainMicDenied() {
        val ctx = context ?: return
        MaterialAlertDialogBuilder(ctx)
            .setTitle("需要麦克风权限")
            .setMessage("没有麦克风权限就录不了音。可以去系统设置里给「录音纪要」打开麦克风。")
            .setPositiveButton("去设置") { _, _ -> SystemSettings.openAppDetails(ctx) }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun confirmStop() {
        val ctx = context ?: return
        val snap = RecorderState.current
        // No dialog when nothing is recording or while saving, since the stop commands have
        // nothing to act on then.
        if (!snap.active || snap.status == RecorderState.Status.SAVING) return
        MaterialAlertDialogBuilder(ctx)
            .setTitle("结束录音")
            .setMessage(
                "已录 ${Naming.duration(snap.elapsedMs)}。\n" +
                "现在上传生成纪要，还是先存在手机里？"
            )
            .setPositiveButton("结束并上传") { _, _ ->
                RecordService.send(ctx, RecordService.STOP_UPLOAD)
            }
            .setNegativeButton("先存手机") { _, _ ->
                RecordService.send(ctx, RecordService.STOP_SAVE)
            }
            .setNeutralButton("继续录", null)
            .show()
    }

    private fun render(s: RecorderState.Snapshot) {
        // Returns if the view is already gone.
        val binding = _b ?: return
        val ctx = context ?: return
        binding.recTimer.text = Naming.duration(s.elapsedMs)
        // The project number can be edited only while idle.
        binding.projectNoBox.isEnabled = s.status == RecorderState.Status.IDLE

        when (s.status) {
            RecorderState.Status.IDLE -> {
                binding.recStatus.text = "准备好了"
                binding.recStatus.setTextColor(color(ctx, R.color.text_muted))
                binding.btnRec.isVisible = true
                binding.recLabel.isVisible = true
                binding.controls.isVisible = false
                binding.meter.live = false
                binding.meter.clear()
            }
            RecorderState.Status.RECORDING -> {
                binding.recStatus.text = "● 正在录音"
                binding.recStatus.setTextColor(color(ctx, R.color.rec))
                binding.btnRec.isVisible = false
                binding.recLabel.isVisible = false
                binding.controls.isVisible = true
                binding.btnPause.text = "暂停"
                binding.btnPause.setIconResource(R.drawable.ic_pause_24)
                binding.meter.live = true
                // Each RECORDING snapshot adds one level sample to the meter.
                binding.meter.push(Levels.meter(s.levelDb))
            }
            RecorderState.Status.PAUSED -> {
                binding.recStatus.text = "已暂停"
                binding.recStatus.setTextColor(color(ctx, R.color.busy))
                binding.btnRec.isVisible = false
                binding.recLabel.isVisible = false
                binding.controls.isVisible = true
                binding.btnPause.text = "继续"
                binding.btnPause.setIconResource(R.drawable.ic_play_24)
                binding.meter.live = false
            }
            // SAVING keeps the button visibility of the previous state; pause and stop are
            // disabled just below.
            RecorderState.Status.SAVING -> {
                binding.recStatus.text = "正在保存…"
                binding.recStatus.setTextColor(color(ctx, R.color.text_muted))
                binding.meter.live = false
            }
        }
        binding.btnPause.isEnabled = s.status != RecorderState.Status.SAVING
        binding.btnStop.isEnabled = s.status != RecorderState.Status.SAVING

        // Warnings show only while recording. A system silence or MUTED warning takes precedence
        // over QUIET.
        val warn = when {
            s.status != RecorderState.Status.RECORDING -> ""
            s.systemSilenced || s.warning == RecorderState.Warning.MUTED ->
                "⚠ 没有收到声音：可能正在通话，或者别的应用占用了麦克风。" +
                "录音还在继续，占用结束后会自动恢复收音。"
            s.warning == RecorderState.Warning.QUIET ->
                "声音一直很小：确认手机没有被遮住，离说话的人不要太远。"
            else -> ""
        }
        binding.recWarn.text = warn
        // The warning line is hidden whenever there is no text.
        binding.recWarn.isVisible = warn.isNotEmpty()
    }

    private fun color(ctx: Context, id: Int) =
        ContextCompat.getColor(ctx, id)

    override fun onDestroyView() {
        // Drops the binding so late snapshots or dialogs don't touch a destroyed view.
        _b = null
        super.onDestroyView()
    }
}
