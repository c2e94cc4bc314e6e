/*
 * A no-argument click handler that passes its captured file to onOpen.
 */
package com.melvira.tdlogger.ui

import java.io.File

internal class FileOpenClick(private val onOpen: (File) -> Unit,
                            private val file: File) : () -> Unit {
    override operator fun invoke() {
        onOpen(file)
    }
}
