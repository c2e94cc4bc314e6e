/*
 * Handles each flash event in two steps: it writes the event to the shared log right away, then
 * launches work on the given scope. That work adds the event to the bounded UI list, sets the
 * progress and phase-label state, and refreshes the foreground keep-alive notification.
 */
package com.melvira.tdlogger.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.melvira.tdlogger.core.firmware.FlashEvent
import com.melvira.tdlogger.core.firmware.FlashLevel
import com.melvira.tdlogger.core.log.AppLog
import com.melvira.tdlogger.service.FirmwareGuardService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 固件刷写事件回调：把 FlashEvent 写入共享日志、
 * 推送到 UI 列表，并更新进度条、阶段标签与前台保活通知。
 */
internal class FlashEventHandler(
    private val scope: CoroutineScope,
    private val events: SnapshotStateList<FlashEvent>,
    private val context: Context,
    private val progress: MutableState<Float>,
    private val phaseLabel: MutableState<String>
) : (FlashEvent) -> Unit {
    override fun invoke(e: FlashEvent) {
        // Events at any other level skip the log but still reach the list and the notification.
        when (e.level) {
            FlashLevel.ERROR -> AppLog.error("固件", "[${e.phase.label}] ${e.message}")
            FlashLevel.WARN -> AppLog.warn("固件", "[${e.phase.label}] ${e.message}")
            FlashLevel.INFO -> AppLog.info("固件", "[${e.phase.label}] ${e.message}")
            else -> {}
        }

        // Because this runs later on the scope, invoke returns before the list and state are
        // updated.
        scope.launch {
            // Drops the oldest entry once size exceeds LOG_MAX, so after the add the list stays at no
            // more than 151 events.
            if (events.size > LOG_MAX) events.removeAt(0)
            events.add(e)
            progress.value = e.progress
            phaseLabel.value = e.phase.label
            // 保活通知：进度为负时传 -1
            val pct = if (e.progress < 0f) -1 else (e.progress * 100).toInt()
            // The notification text keeps only the first 64 characters of the message.
            FirmwareGuardService.update(
                context,
                e.message.take(64),
                pct
            )
        }
    }
}
