/*
 * Callback that starts loadIndex with the captured scope, context and state holders, always
 * flagged as manual.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.firmware.FirmwareIndex
import kotlinx.coroutines.CoroutineScope

internal class ReloadIndex(
    private val scope: CoroutineScope,
    private val indexLoading: MutableState<Boolean>,
    private val context: Context,
    private val indexError: MutableState<String?>,
    private val index: MutableState<FirmwareIndex?>,
) : () -> Unit {
    override fun invoke() {
        // This call has no index or indexLoading check, unlike SelectServerAndLoad, so it runs
        // even when a catalog is held or a load is active.
        loadIndex(scope, indexLoading, context, indexError, index, manual = true)
    }
}
