/*
 * A no-argument click handler that passes its captured file to onShare when invoked.
 */
package com.melvira.tdlogger.ui

import java.io.File

internal class FileShareClick(private val onShare: (File) -> Unit,
                             private val file: File) : () -> Unit {
    override operator fun invoke() {
        onShare(file)
    }
}
