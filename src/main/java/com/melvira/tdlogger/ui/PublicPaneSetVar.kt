/*
 * Sends one value through the collector client and updates shared UI state from the outcome.
 * runCatching turns a thrown error into the failure branch, so the caller does not receive the
 * exception. Both branches clear the editing target and post a status message, and only success
 * triggers a fresh read.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.core.protocol.PublicField

/** 写一个变量：成功后关闭编辑、提示并重新读取；失败把原因回显出来。 */
internal suspend fun setPublicVar(
    container: AppContainer,
    sendName: String,
    value: String,
    target: CollectorClient.PublicVar,
    editing: MutableState<CollectorClient.PublicVar?>,
    message: MutableState<String>,
    messageOk: MutableState<Boolean>,
    busy: Boolean,
    memory: DataTabMemory,
    pendingRead: MutableState<Boolean>,
    ownBusy: MutableState<Boolean>,
    realFields: MutableState<List<PublicField.Parsed>>,
) = runCatching { container.client.setVarValue(sendName, value) }
    .onSuccess {
        editing.value = null
        report(
            message,
            messageOk,
            "已设置 ${target.name} = $value",
            ok = true,
        )
        // Re-reads so the shown fields reflect the value just written.
        readNow(
            busy, container, memory, pendingRead, ownBusy, realFields,
            message, messageOk, false,
        )
    }
    .onFailure {
        editing.value = null
        report(message, messageOk, "设置 ${target.name} 失败：${errorText(it)}", ok = false)
    }
