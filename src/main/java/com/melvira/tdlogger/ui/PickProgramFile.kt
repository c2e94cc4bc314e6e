/*
 * Launches opener with three MIME types: plain text, any text type and generic binary data.
 */
package com.melvira.tdlogger.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickProgramFile(private val opener: ManagedActivityResultLauncher<Array<String>, Uri?>,) : () -> Unit {
    override fun invoke() {
                        opener.launch(arrayOf("text/plain", "text/*", "application/octet-stream"))
    }
}
