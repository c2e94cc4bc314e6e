/*
 * Copies each (done, total) progress callback into a Compose MutableState, so readers of that
 * state recompose with the latest pair.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/** fetchFromServer 的下载进度回调：把 done/total 写入 Compose 可观察状态 [downloadProgress]。 */
internal class DownloadProgressReporter(private val downloadProgress: MutableState<Pair<Long, Long>?>) : (Long, Long) -> Unit {
    override fun invoke(done: Long, total: Long) {
        downloadProgress.value = done to total
    }
}
