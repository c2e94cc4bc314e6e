/*
 * Copies each upload progress event into a Compose state as a sent/total pair, replacing the
 * previous value.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

import com.melvira.tdlogger.core.CollectorClient

/** 上传进度监听。 */
internal class UploadProgressListener(
    private val progressState: MutableState<Pair<Int, Int>?>,
) : (CollectorClient.UploadProgress) -> Unit {
    override operator fun invoke(p: CollectorClient.UploadProgress) {
        progressState.value = p.sentBytes to p.totalBytes
    }
}
