/*
 * Loads a user-picked firmware file into Compose state, reading it on the IO dispatcher. Empty or
 * oversize files and thrown exceptions each leave an error message and clear the bytes and name;
 * only a valid file updates pickedFrom and the model.
 */
package com.melvira.tdlogger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.firmware.FirmwareProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取一次用户挑选的固件文件：置读取中标志、清错误，
 * 在 IO 线程读文件，成功则记下文件名与字节、标记 LOCAL 来源、model 跟随文件名；失败（异常或空/过大）
 * 则写错误文案并清掉字节/文件名。
 */
internal suspend fun readPickedFirmware(
    reading: MutableState<Boolean>,
    fileError: MutableState<String?>,
    context: Context,
    uri: Uri,
    fileBytes: MutableState<ByteArray?>,
    fileName: MutableState<String?>,
    pickedFrom: MutableState<FirmwareSource?>,
    model: MutableState<String>,
    modelTouched: MutableState<Boolean>,
    modelAutoFilled: MutableState<Boolean>
) {
    // Set before suspending so observers see the busy state while the file is being read.
    reading.value = true
    fileError.value = null
    // 文件 I/O 放 IO 线程；失败一律落到错误提示而不崩。
    val result = runCatching { withContext(Dispatchers.IO) { readFirmware(context, uri) } }
    result.onSuccess { (name, bytes) ->
        when {
            // 空文件：给出明确提示。
            bytes.isEmpty() -> {
                fileError.value = "这个文件是空的"
                fileBytes.value = null
                fileName.value = null
            }
            // 超出升级协议的 24 位上限（16 MB）：不可能是固件文件。
            bytes.size > FirmwareProtocol.MAX_APP_BYTES -> {
                // Integer division truncates, so a 17,000,000-byte file is shown as 16601 KB.
                fileError.value = "文件 ${bytes.size / 1024} KB 超出升级协议上限（16 MB）—— 这不是固件文件"
                fileBytes.value = null
                fileName.value = null
            }
            else -> {
                fileName.value = name
                fileBytes.value = bytes
                pickedFrom.value = FirmwareSource.LOCAL
                // model 跟随文件名：仅成功路径写入。
                adoptFileModel(model, modelTouched, modelAutoFilled, name)
            }
        }
    }.onFailure {
        fileError.value = "读取文件失败：${errorText(it)}"
        fileBytes.value = null
        fileName.value = null
    }
    // Reset after either outcome; runCatching also catches a cancellation thrown by withContext,
    // so this line is still reached.
    reading.value = false
}
