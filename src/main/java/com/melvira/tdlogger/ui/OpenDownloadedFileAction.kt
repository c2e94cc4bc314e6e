package com.melvira.tdlogger.ui

internal class OpenDownloadedFileAction(private val onOpenFile: (String) -> Unit, private val path: String) : () -> Unit {
    /**
     * The path is fixed at construction. What opening means is up to the callback.
     */
    override fun invoke() = onOpenFile(path)
}
