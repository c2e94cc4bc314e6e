package com.melvira.tdlogger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickFirmwareFile(private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>) : () -> Unit {
    override fun invoke() {
        // The wildcard MIME filter lets any file type be picked.
        picker.launch(arrayOf("*/*"))
    }
}
