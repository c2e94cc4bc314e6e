/*
 * Reads a collector file in full and writes it to a user-chosen document URI, keeping the busy
 * flag and progress state set meanwhile. Content that contains ProgramCodec.LINE_MARKER is decoded
 * to UTF-8 text first, and other content is copied raw. The outcome is reported through message
 * and messageOk and is logged.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.core.log.AppLog
import com.melvira.tdlogger.core.protocol.ProgramCodec

internal suspend fun saveFile(
    ownBusy: MutableState<Boolean>,
    saveProgress: MutableState<Pair<Int, Int>?>,
    target: CollectorClient.FileInfo,
    container: AppContainer,
    context: Context,
    uri: Uri,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
) {
    ownBusy.value = true
    // Cleared so no stale progress shows before the first progress callback arrives.
    saveProgress.value = null
    runCatching {
            val bytes =
                container.client.readFileBytes(
                    target.name,
                    target.size.toInt(),
                    FilesTabSaveProgress(saveProgress),
                )
            // An empty read fails here rather than producing an empty file.
            check(bytes.isNotEmpty()) { "读到的内容是空的" }
            // 含字节 3 的内容按程序体解码成文本后再写出
            val isProgramBody = bytes.contains(ProgramCodec.LINE_MARKER)
            // A null output stream raises an error, which onFailure then reports. "wt" truncates a
            // longer file chosen in the picker.
            context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                if (isProgramBody) out.write(ProgramCodec.decodeBody(bytes).toByteArray(Charsets.UTF_8))
                else out.write(bytes)
            } ?: error("无法写入目标位置（可能缺少写入权限）")
            // The count is the number of bytes read, so for a decoded program body it can differ
            // from the number of bytes written.
            bytes.size
        }
        .onSuccess { count ->
            report(message, messageOk, "已另存 ${target.name}（$count 字节）", true)
            AppLog.info("文件", "另存 ${target.name} 成功（$count 字节）")
        }
        .onFailure { err ->
            if (!isCancelled(err)) {
                report(message, messageOk, "另存 ${target.name} 失败：${errorText(err)}", false)
                AppLog.error("文件", "另存 ${target.name} 失败", err)
            }
        }
    // Runs after either outcome, because runCatching keeps failures from leaving the function.
    saveProgress.value = null
    ownBusy.value = false
}
