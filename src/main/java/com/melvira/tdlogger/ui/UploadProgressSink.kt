package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.CollectorClient

// 上传进度回调：写进进度状态
private class UploadProgressSink(
    private val progress: MutableState<CollectorClient.UploadProgress?>,
) : (CollectorClient.UploadProgress) -> Unit {
    /**
     * Each report replaces the last, so only the latest progress is kept.
     */
    override fun invoke(it: CollectorClient.UploadProgress) {
        progress.value = it
    }
}
