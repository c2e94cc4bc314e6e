/*
 * No-argument handler that wraps the stored path as a File and passes it to shareCsv.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import com.melvira.tdlogger.core.download.shareCsv
import java.io.File

internal class ShareFileAction(private val context: Context, private val path: String) : () -> Unit {
    override fun invoke() = shareCsv(context, File(path))
}
