package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.melvira.tdlogger.core.firmware.FlashEvent
import com.melvira.tdlogger.core.transport.Transport
import kotlinx.coroutines.CoroutineScope

/**
 * startFlash 的 transport 工厂：经 [openUsbTransport] 打开 [targetPort] 上的 USB transport，
 * 过程日志经 [logAsync] 写入 [events]。
 */
internal suspend fun openFlashTransport(
    context: Context,
    targetPort: String,
    scope: CoroutineScope,
    events: SnapshotStateList<FlashEvent>,
): Transport? = openUsbTransport(context, targetPort) { lvl, msg -> logAsync(scope, events, lvl, msg) }
