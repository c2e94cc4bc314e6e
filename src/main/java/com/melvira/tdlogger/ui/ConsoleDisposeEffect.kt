/*
 * Cleans up when the effect is disposed. It closes the serial port, stops the file logger and then
 * disposes the console, and each wait blocks the caller.
 */
package com.melvira.tdlogger.ui

import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.serial.RxFileLogger
import com.melvira.tdlogger.core.serial.SerialConsole
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

// 页面退出时的清理：关闭串口、停止日志记录，最后释放串口控制台。
class ConsoleDisposeEffect(
    @Suppress("unused") private val scope: DisposableEffectScope,
    private val console: SerialConsole,
    private val logger: MutableState<RxFileLogger?>,
) : DisposableEffectResult {

    /**
     * The two waits run one after the other, so timeouts alone can block for about 3 s.
     */
    override fun dispose() {
        Log.w("SerialUI", "onDispose 触发：页面被销毁，即将关闭串口")

        // 阻塞等待关闭串口，最多 1.5 秒，失败或超时都忽略
        runCatching { runBlocking { withTimeout(1500) { console.close() } } }

        // 同样最多等待 1.5 秒停止日志记录
        runCatching { runBlocking { withTimeout(1500) { logger.value?.stop() } } }
        // Reached even if both waits fail or time out.
        console.dispose()
    }
}
