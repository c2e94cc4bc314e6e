package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import java.nio.charset.Charset

/** Reads a picked config file into `name` + `text`, decoding UTF-8 then falling back to GBK. */
internal suspend fun loadImportFile(context: Context, uri: Uri): Result<Pair<String, String>> =
    runCatching {
        // If the stream is null, error() throws and runCatching turns it into a failed Result.
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: error("无法读取该文件")
        var text = bytes.toString(Charsets.UTF_8)
        // A replacement character means the bytes were not valid UTF-8, so the file is decoded
        // again as GBK.
        if (text.contains('\uFFFD')) text = bytes.toString(Charset.forName("GBK"))
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: "配置文件"
        name to text
    }
