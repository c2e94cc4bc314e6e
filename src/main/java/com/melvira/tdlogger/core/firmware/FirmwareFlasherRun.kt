/*
 * Opens the session and runs flashAll, closing the session in finally so the port disconnects on
 * success, failure, exception or cancellation.
 */
package com.melvira.tdlogger.core.firmware

import kotlinx.coroutines.CoroutineScope

/** 打开串口会话并逐包擦写，结束后（含异常）关闭会话。 */
internal suspend fun FirmwareFlasher.runFlash(scope: CoroutineScope, plan: PacketPlan): FlashResult {
    // A null session is reported either as cancelled or as no port, depending on isCancelled.
    val session = openSession(scope) ?: return FlashResult.fail(
        if (isCancelled()) "已中止（串口未打开，设备未被擦写）" else "没有可用的 USB 串口，升级未开始"
    )
    try {
        return flashAll(session, plan)
    } finally {
        session.close()
    }
}
