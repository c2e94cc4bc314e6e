/*
 * Starts saving a snapshot of received data. With an empty receive buffer, it reports a failure
 * notice and opens no dialog. Otherwise it launches the save request with a default name that
 * depends on the current hex display setting.
 */
package com.melvira.tdlogger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream

internal class SaveSnapshotClick(
    private val rxAll: ByteArrayOutputStream,
    private val saveSnapshot: ManagedActivityResultLauncher<String, Uri?>,
    private val notice: MutableState<String>,
    private val noticeOk: MutableState<Boolean>,
    private val showHex: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(){
        if (rxAll.size() == 0) report(notice, noticeOk, "还没有收到数据", false)
        else saveSnapshot.launch(defaultFileName(showHex.value))
    }
}
