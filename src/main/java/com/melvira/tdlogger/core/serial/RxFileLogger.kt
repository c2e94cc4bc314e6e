/*
 * Writes received bytes to a content URI from a background IO coroutine. start opens the stream in
 * truncate mode and drains an unlimited channel in order. offer enqueues without blocking, and
 * chunks offered before start wait in the channel. stop closes the channel and joins the
 * coroutine, so everything queued is written, flushed and closed before it returns. A failed open
 * or write sets failure, after which offer drops data.
 */
package com.melvira.tdlogger.core.serial

import android.content.Context
import android.net.Uri
import java.io.BufferedOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * 把收到的字节写入 [uri] 指向的文件。
 * 写入在 IO 线程上从队列逐包进行，调用方只需入队。
 */
class RxFileLogger(private val context: Context, private val uri: Uri) {
    private val queue = Channel<ByteArray>(Channel.UNLIMITED)
    private var written = 0L  // 已写入的字节数
    @Volatile var failure: String? = null  // 写入失败时的原因，失败后不再接收数据
        private set
    private var job: Job? = null

    val writtenBytes: Long get() = written

    fun start(scope: CoroutineScope) {
        job = scope.launch(Dispatchers.IO) {
            // "wt" truncates existing content. A thrown exception and a null stream both end in
            // the same failure message.
            val stream = runCatching { context.contentResolver.openOutputStream(uri, "wt") }.getOrNull()
            if (stream == null) {
                failure = "打不开文件（可能被移走或没有写权限）"
                return@launch
            }
            val out = BufferedOutputStream(stream, 32768)
            try {
                // The loop ends only after stop closes the channel and the remaining chunks are
                // drained.
                for (chunk in queue) {
                    out.write(chunk)
                    written += chunk.size
                }
            } catch (e: Exception) {
                // After a write error the loop stops, and chunks still queued are not written.
                failure = e.message ?: e.javaClass.simpleName
            } finally {
                runCatching { out.flush() }
                runCatching { out.close() }
            }
        }
    }

    /** 把一份收到的字节放入写入队列；空数据或已失败时忽略。 */
    fun offer(bytes: ByteArray) {
        if (bytes.isEmpty() || failure != null) return
        // On an unlimited channel, trySend fails only once the channel is closed, so offers after
        // stop are silently dropped.
        queue.trySend(bytes)
    }

    /** 停止日志：关闭队列、等后台写完才返回。 */
    suspend fun stop() {
        queue.close()
        job?.join()
        job = null
    }
}
