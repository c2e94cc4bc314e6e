/*
 * Bundles a firmware version with the screen's shared state holders into a no-argument callback.
 * Invoking it passes them all to fetchFromServer, so that call works on these same holders.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.firmware.FirmwareVersion
import kotlinx.coroutines.CoroutineScope

internal class FetchFirmwareFromServer(
    private val version: FirmwareVersion,
    private val scope: CoroutineScope,
    private val downloading: MutableState<String?>,
    private val downloadProgress: MutableState<Pair<Long, Long>?>,
    private val fileError: MutableState<String?>,
    private val fileName: MutableState<String?>,
    private val fileBytes: MutableState<ByteArray?>,
    private val pickedFrom: MutableState<FirmwareSource?>,
    private val model: MutableState<String>,
    private val modelTouched: MutableState<Boolean>,
    private val modelAutoFilled: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional with version last, and downloading, fileError and fileName
        // share one type, so a swapped order would still compile.
        fetchFromServer(
            scope,
            downloading,
            downloadProgress,
            fileError,
            fileName,
            fileBytes,
            pickedFrom,
            model,
            modelTouched,
            modelAutoFilled,
            version,
        )
    }
}
