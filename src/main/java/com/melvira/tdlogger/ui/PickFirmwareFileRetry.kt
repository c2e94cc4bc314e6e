package com.melvira.tdlogger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickFirmwareFileRetry(private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>) : () -> Unit {
    override fun invoke() {
        // Same any-type filter as the first picker, used to pick again.
        picker.launch(arrayOf("*/*"))
    }
}
