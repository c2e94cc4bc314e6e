package com.melvira.tdlogger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.serial.RxFileLogger
import kotlinx.coroutines.CoroutineScope

/**
 * logging is fixed when this object is built, so a new one is needed whenever logging state flips.
 * Otherwise a click acts on the old state.
 */
internal class LogToggleClick(
    private val logging: Boolean,
    private val startLog: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val logger: MutableState<RxFileLogger?>,
    private val logUri: MutableState<Uri?>,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke(){
        // Starting only opens the file picker with a default name. No logger is set here.
        if (logging) stopLogging(scope, logger, logUri, notice, noticeOk)
        else startLog.launch(defaultFileName(false, true))
    }
}
