/*
 * Suspends until RxBuffer.append signals; callers recheck size after waking.
 */
package com.melvira.tdlogger.core.firmware

/** 挂起等待收包缓冲有新数据到达的信号。 */
internal suspend fun FirmwareFlasher.RxBuffer.awaitData() {
    signal.receive()
}
