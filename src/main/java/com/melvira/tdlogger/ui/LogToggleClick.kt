/*
 * Toggles logging of received data. While a log runs, a click stops it through stopLogging.
 * Otherwise the click launches the file-creation request with a default name. stopLogging clears
 * the shared state first and finishes the stop in a coroutine.
 */
package com.melvira.tdlogger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.serial.RxFileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * logging is fixed when the object is built, so the click acts on that captured flag rather than
 * on logger.value.
 */
internal class LogToggleClick(
    private val logging: Boolean,
    private val startLog: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val logger: MutableState<RxFileLogger?>,
    private val logUri: MutableState<Uri?>,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(){
        if (logging) stopLogging(scope, logger, logUri, notice, noticeOk)
        else startLog.launch(defaultFileName(false, true))
    }
}

/** 停止把收到的数据记录到文件。 */
internal fun stopLogging(
    scope: CoroutineScope,
    logger: MutableState<RxFileLogger?>,
    logUri: MutableState<Uri?>,
    notice: MutableState<String>,
    noticeOk: MutableState<Boolean>,
) {
    // With no logger running, the call returns at once, so a repeated stop does nothing.
    val running = logger.value ?: return
    // Clearing logger and logUri before launching makes logging appear off immediately. It also
    // makes a second click return early instead of stopping the same logger twice.
    logger.value = null
    logUri.value = null
    scope.launch {
        running.stop()
        // The notice is reported only after stop() has returned inside the coroutine.
        report(notice, noticeOk, "已停止记录", true)
    }
}
