/*
 * Carries a byte stream over one TCP socket. connect opens it with a 10-second timeout, then
 * starts an IO-dispatched read loop that pushes each received chunk to incoming and updates
 * counters that diagnostics and problem read. The state and status flows report progress and any
 * failure reason. disconnect tears down the socket and the loop, and write needs a socket from a
 * successful connect.
 */
package com.melvira.tdlogger.core.transport

import android.util.Log
import com.melvira.tdlogger.core.protocol.ChannelConfig
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** TCP Socket 传输：面向流的数据通道。 */
class TcpTransport(
    private val target: LinkTarget,
) : Transport {

    override val link: LinkTarget = target

    private val _state = MutableStateFlow(TransportState.IDLE)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    private val _status = MutableStateFlow("未连接")
    override val status: StateFlow<String> = _status.asStateFlow()

    /**
     * Up to 64 chunks are buffered for slow collectors; beyond that emit suspends, which pauses
     * the read loop instead of dropping data.
     */
    private val _incoming = MutableSharedFlow<ByteArray>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )
    override val incoming: SharedFlow<ByteArray> = _incoming.asSharedFlow()

    /** 自检计数：读调用次数、累计收字节、最近一次收到数据的时间戳（ms）。 */
    @Volatile private var readCalls = 0
    @Volatile private var rxTotal = 0L
    @Volatile private var lastDataAt = 0L
    @Volatile private var loopRunning = false

    override val diagnostics: String
        get() {
            val sb = StringBuilder("自检：读 $readCalls 次 · 收 $rxTotal B")
            if (!loopRunning) sb.append(" · 读循环已停")
            else if (lastDataAt == 0L) sb.append(" · 尚未收到数据")
            else sb.append(" · 静默 ${(System.nanoTime() / 1_000_000 - lastDataAt) / 1000} 秒")
            return sb.toString()
        }

    /**
     * loopRunning is left alone, and since problem also needs readCalls above zero, a reset hides
     * the stopped-loop hint until another read happens.
     */
    override fun resetStats() { readCalls = 0; rxTotal = 0L; lastDataAt = 0L }

    override val problem: String?
        get() = when {
            _state.value != TransportState.CONNECTED -> null

            // Non-null only while the state is still CONNECTED but the read loop has ended after
            // at least one read.
            !loopRunning && readCalls > 0 -> "接收循环已停，重开串口可恢复"

            else -> null
        }

    private var socket: Socket? = null
    private var scope: CoroutineScope? = null
    private var readJob: Job? = null

    override suspend fun connect() {
        _state.value = TransportState.CONNECTING
        _status.value = "正在连接 ${link.endpoint}"
        val sock = Socket()
        try {
            sock.tcpNoDelay = true
            // 连接超时 10 秒
            sock.connect(InetSocketAddress(link.address, link.port), 10_000)
        } catch (e: IOException) {
            // The unconnected socket is closed before rethrowing, so a failed attempt leaves no
            // open handle, and the socket field keeps its previous value.
            runCatching { sock.close() }
            _state.value = TransportState.FAILED
            _status.value = "连接失败：${e.message ?: "无法建立 TCP 连接"}"
            throw e
        }
        socket = sock
        _state.value = TransportState.CONNECTED
        _status.value = "已连接 ${link.endpoint}"

        // Each connect builds a fresh scope that disconnect cancels as a whole; SupervisorJob
        // keeps one failing child from cancelling the scope.
        val cs = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = cs
        readJob = cs.launch {
            val input = sock.getInputStream()
            val buf = ByteArray(8192)
            loopRunning = true
            try {
                while (isActive) {
                    // Blocks until data arrives or the stream ends; if disconnect closes the
                    // socket, read throws instead.
                    val n = input.read(buf)
                    if (n < 0) break
                    // Zero-length reads count as calls but leave rxTotal and lastDataAt unchanged.
                    readCalls++
                    if (n > 0) {
                        rxTotal += n
                        lastDataAt = System.nanoTime() / 1_000_000
                        // The next read reuses buf, so each emitted chunk must be its own copy.
                        _incoming.emit(buf.copyOf(n))
                    }
                }
                // An end of stream while the job is still active means the peer closed; after
                // cancellation the state is left to disconnect.
                if (isActive) {
                    _state.value = TransportState.FAILED
                    _status.value = "对端已关闭连接"
                }
            } catch (e: Throwable) {
                // CancellationException 必须继续向上抛，交给协程正确处理取消。
                // 其余异常（流损坏 / 意外关闭等）不让进程闪退，
                // 改为把连接标记为失败、状态栏展示原因，后续可重新连接恢复。
                if (e is CancellationException) throw e
                // disconnect sets IDLE before closing the socket, so the exception its close
                // triggers fails this check and leaves the status alone.
                if (_state.value == TransportState.CONNECTED) {
                    _state.value = TransportState.FAILED
                    _status.value = "读取中断：${e.message ?: "连接已断开"}"
                }
            } finally {
                loopRunning = false
            }
        }
    }

    override suspend fun disconnect() {
        // 诊断：记录触发本次断开的调用方。
        run {
            val sb = StringBuilder("disconnect() 被调用")
            sb.append(" · 调用方：")
            Throwable().stackTrace.drop(1).take(4).forEach { f ->
                val cls = f.className.substringAfterLast('.')
                sb.append(cls).append('.').append(f.methodName)
                    .append(':').append(f.lineNumber).append(" <- ")
            }
            Log.i(TAG, sb.toString().removeSuffix(" <- "))
        }
        // 原状态为 FAILED 时保留失败原因，不覆盖为"已断开"。
        val wasFailed = _state.value == TransportState.FAILED
        _state.value = TransportState.IDLE
        runCatching { socket?.close() }
        socket = null
        readJob?.cancel()
        scope?.cancel()
        readJob = null
        scope = null
        loopRunning = false
        readCalls = 0; rxTotal = 0L; lastDataAt = 0L
        if (!wasFailed) _status.value = "已断开"
        _state.value = TransportState.IDLE
    }

    private val writeLock = Any()

    override suspend fun write(data: ByteArray) {
        val sock = socket ?: throw IOException("连接已断开")
        withContext(Dispatchers.IO) {
            // Serialises concurrent writers so the bytes of two commands never interleave on the
            // stream.
            synchronized(writeLock) {
                val out = sock.getOutputStream()
                out.write(data)
                out.flush()
            }
        }
    }

    private companion object {
        const val TAG = "TcpTransport"
    }
}
