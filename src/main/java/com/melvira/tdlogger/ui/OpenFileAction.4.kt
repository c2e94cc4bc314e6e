package com.melvira.tdlogger.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenFileAction(
    private val opener: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // Allows plain text, any text type and generic binary files to be picked.
        opener.launch(arrayOf("text/plain", "text/*", "application/octet-stream"))
    }

}
