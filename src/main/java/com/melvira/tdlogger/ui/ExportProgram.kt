/*
 * Writes the payload to the chosen URI, then records the save on the ProgramDoc and reports
 * through two Compose states; a write failure returns before the document changes.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.core.protocol.ProgramCodec

/** 导出脚本：写入所选文件，更新文档信息，需要时接着发送。 */
internal suspend fun exportProgram(
    context: Context,
    uri: Uri,
    payload: String,
    owner: ProgramDoc,
    wantSend: Boolean,
    messageOkState: MutableState<Boolean>,
    messageState: MutableState<String>,
    askSend: () -> Unit,
) {
    val writeError = writeLocal(context, uri, payload)
    if (writeError != null) { messageOkState.value = false; messageState.value = "保存失败：${errorText(writeError)}"; return }
    val name = context.displayNameOf(uri) ?: "所选文件"
    owner.uri = uri.toString()
    owner.location = uri.locationOf()
    owner.savedText = payload
    // The name itself is the fallback, so only the last extension is stripped ("a.b.txt" gives
    // "a.b") and a name without a dot stays whole.
    if (owner.title.isBlank()) owner.title = name.substringBeforeLast('.', name)
    if (owner.deviceName.isBlank())
        // Keeps the full name when ProgramCodec accepts it, otherwise drops the extension.
        owner.deviceName = name.takeIf { ProgramCodec.validateFileName(it) == null } ?: name.substringBeforeLast('.', name)
    messageOkState.value = true
    messageState.value = "已保存为 $name（${payload.length} 字符）"
    if (wantSend) askSend()
}
