/*
 * Publishes every read/total pair, and recomputes a per-second rate only once 400 ms or more have
 * passed since the last sample.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/** 读进度回调：更新进度，并至少每 400 ms 估算一次速率。 */
internal class ReadProgressUpdate(
    private var lastAt: Long,
    private var lastRead: Int,
    private val progressState: MutableState<Pair<Int, Int>?>,
    private val rateState: MutableState<Int?>,
) : (Int, Int) -> Unit {
    override operator fun invoke(read: Int, total: Int) {
        progressState.value = read to total
        val now = System.currentTimeMillis()
        val dt = now - lastAt
        if (dt >= 400) {
            // For example, 2000 more over 500 ms gives 4000; a read count below the last sample
            // clamps to 0.
            val bps = ((read - lastRead) * 1000L / dt).coerceAtLeast(0)
            rateState.value = bps.toInt()
            lastRead = read
            lastAt = now
        }
    }
}
