/*
 * Callback for choosing the server source that sets SERVER first, then starts loadIndex only when
 * no index is held and none is loading.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.firmware.FirmwareIndex
import kotlinx.coroutines.CoroutineScope

internal class SelectServerAndLoad(
    private val source: MutableState<FirmwareSource?>,
    private val index: MutableState<FirmwareIndex?>,
    private val indexLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val indexError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The source is set on every call, so a repeat selection still switches source but starts
        // no second load once an index exists.
        source.value = FirmwareSource.SERVER
        // load the catalog if there is none yet and no load is running
        if (index.value == null && !indexLoading.value) {
            // Passes manual = true, the same flag ReloadIndex uses.
            loadIndex(scope, indexLoading, context, indexError, index, manual = true)
        }
    }
}
