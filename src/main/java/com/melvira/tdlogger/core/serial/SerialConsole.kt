/*
 * Wraps a USB serial transport (TCP only when mockTargetOf yields a target, which it never does
 * here) behind open, send and close, republishing its state and counting bytes. open tears down
 * any earlier link, builds the transport, and starts two coroutines on a shared IO scope before it
 * suspends on connect. One coroutine copies incoming frames into a locked buffer that drain
 * empties; the other forwards the transport's settled states. close cancels both coroutines and
 * disconnects but leaves the scope alive, so dispose is what finally cancels it.
 */
package com.melvira.tdlogger.core.serial

import android.content.Context
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.transport.ReadMode
import com.melvira.tdlogger.core.transport.TcpTransport
import com.melvira.tdlogger.core.transport.Transport
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.core.transport.UsbSerialTransport
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 串口连接：USB-OTG 虚拟串口（[UsbSerialTransport]）。对外提供 [open]/[send]/[close]/[state]
 * 这一组 API，内部委托给 [Transport]。
 *
 * [open] 的 `deviceName` 参数承载 **USB 设备名**；[params] 为串口参数。
 *
 * ### 测试后门
 * [mockTargetOf] 若返回目标，[open] 改用 [TcpTransport] 代替物理 USB；当前恒返回 null，
 * 始终走 USB。
 *
 * 收帧在后台 IO 协程中进行，帧数据进入线程安全的 [pending] 缓冲，由 UI 通过 [drain] 取出。
 */
class SerialConsole(private val context: Context) {

    private companion object {
        /** 发送侧分块大小。 */
        const val SEND_CHUNK = 4096

        /** 测试后门前缀（未启用，见 [mockTargetOf]）。 */
        const val MOCK_PREFIX = "tcp:"

        /** 测试 TCP 目标；当前不启用，恒返回 null。 */
        fun mockTargetOf(device: String): LinkTarget? = null
    }

    /** 当前收发模式（默认 [ReadMode.PIPELINE] 自动挡）。可在连接前/后切换。 */
    var readMode: ReadMode = ReadMode.PIPELINE
        set(mode) {
            field = mode
            // The chosen mode is kept even if the transport is absent or rejects it, and open
            // reapplies it to each new transport.
            runCatching { transport?.setReadMode(mode) }
        }

    /** 当前生效的收发模式：已连接取底层实际值，否则回退到用户设定值。 */
    val activeReadMode: ReadMode get() = transport?.activeReadMode ?: readMode

    // === 调试观测（仅展示，不影响串口逻辑）===
    var deviceName: String? = null
        private set
    /**
     * Holds the parameters of the last open call; unlike deviceName, close does not reset it.
     */
    var params: SerialParams = SerialParams()
        private set

    /**
     * Written both directly by open and close and by the stateJob that forwards transport states.
     */
    private val _state = MutableStateFlow(TransportState.IDLE)
    val state: StateFlow<TransportState> = _state.asStateFlow()
    /** 用户可读错误（连接失败或收帧异常）；打开时清空。 */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    /** 累计 RX 字节数（含被 drain 后的）。 */
    private val _rxBytes = MutableStateFlow(0L)
    val rxBytes: StateFlow<Long> = _rxBytes.asStateFlow()
    /** 累计 TX 字节数。 */
    private val _txBytes = MutableStateFlow(0L)
    val txBytes: StateFlow<Long> = _txBytes.asStateFlow()

    /** 复位收发计数（含底层统计）。 */
    fun resetCounters() { _rxBytes.value = 0; _txBytes.value = 0; runCatching { transport?.resetStats() } }

    // 收到的帧字节暂存（IO 协程中追加，UI 协程中 drain，需同步）。
    private val pending = ByteArrayOutputStream()

    /**
     * Null means no link is open: send then throws, and activeReadMode falls back to readMode.
     */
    private var transport: Transport? = null
    private var scope: CoroutineScope? = null
    private var pump: Job? = null
    private var stateJob: Job? = null

    /** 复用仍活跃的协程作用域，否则新建一个。 */
    private fun ensureScope(): CoroutineScope {
        // A scope cancelled by dispose is replaced here, so open still works after dispose.
        scope?.let { if (it.isActive) return it }
        return CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope = it }
    }

    /** 取出并清空已收到但未读的帧字节。 */
    fun drain(): ByteArray = synchronized(pending) {
        // The copy and the reset happen under one lock, so no frame written by the pump between
        // them is lost.
        if (pending.size() == 0) ByteArray(0)
        else pending.toByteArray().also { pending.reset() }
    }

    /** 当前暂存未读字节数（调试观测）。 */
    val pendingSize: Int
        get() = synchronized(pending) { pending.size() }

    /** 底层传输诊断快照；未连接时为空串。 */
    val linkDiagnostics: String
        get() = transport?.diagnostics ?: ""

    /** 底层传输报告的问题；未连接时为 null。 */
    val linkProblem: String?
        get() = transport?.problem

    /**
     * 打开串口。挂起直到连接成功（或抛异常）；收帧与状态协程在连接前即启动。
     * [deviceName] 为 USB 设备名。
     */
    suspend fun open(deviceName: String, displayName: String, params: SerialParams) {
        // Closing first means an old pump never writes into the freshly reset buffer or counters.
        close()
        _error.value = null
        synchronized(pending) { pending.reset() }
        _rxBytes.value = 0; _txBytes.value = 0
        this.params = params
        this.deviceName = deviceName
        _state.value = TransportState.CONNECTING
        val mock = mockTargetOf(deviceName)
        val t: Transport = if (mock != null) {
            TcpTransport(mock)
        } else {
            val target = LinkTarget(LinkKind.USB, displayName, deviceName)
            UsbSerialTransport(context, target, params)
        }
        transport = t
        runCatching { t.setReadMode(readMode) }

        val s = ensureScope()
        // Both collectors start before connect, so frames or states emitted during connection are
        // not missed. A non-cancellation error ends collection and sets error but leaves state
        // untouched.
        pump = s.launch {
            try {
                t.incoming.collect { data ->
                    if (data.isEmpty()) return@collect
                    synchronized(pending) { pending.write(data) }
                    _rxBytes.update { it + data.size }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from close stops the coroutine instead of being
                // reported as a receive error.
                throw e
            } catch (e: Throwable) {
                _error.value = "接收中断：${e.message ?: e.javaClass.simpleName}"
            }
        }
        // A transport passing through CONNECTING is not forwarded, because open already shows that
        // state. On FAILED, the transport's status text replaces error.
        stateJob = s.launch {
            t.state.collect { st ->
                // 只转发 CONNECTED/FAILED/IDLE，跳过中间瞬态。
                if (st == TransportState.CONNECTED || st == TransportState.FAILED || st == TransportState.IDLE) {
                    _state.value = st
                    if (st == TransportState.FAILED) {
                        // 取传输层给出的详细原因作为错误信息。
                        runCatching { t.status.value }.getOrNull()?.let { _error.value = it }
                    }
                }
            }
        }

        // On failure, state becomes FAILED, the transport is disconnected and dropped, and the
        // exception propagates to the caller. The two collectors are not cancelled here; the next
        // open or close cancels them.
        try {
            withContext(Dispatchers.IO) { t.connect() }
            _state.value = TransportState.CONNECTED
        } catch (e: Exception) {
            _error.value = e.message ?: e.javaClass.simpleName
            _state.value = TransportState.FAILED
            runCatching { t.disconnect() }
            transport = null
            this.deviceName = null
            throw e
        }
    }

    /** 发送字节流（分块写入）。 */
    suspend fun send(bytes: ByteArray) {
        val t = transport ?: throw IllegalStateException("串口未打开")
        var off = 0
        // For 10000 bytes, writes of 4096, 4096 and 1808 bytes are made. An empty array writes
        // nothing. txBytes grows only after every chunk succeeds, so a failing write leaves it
        // unchanged.
        while (off < bytes.size) {
            val end = minOf(off + SEND_CHUNK, bytes.size)
            t.write(bytes.copyOfRange(off, end))
            off = end
        }
        _txBytes.update { it + bytes.size }
    }

    /** 关闭串口并释放资源。可重复调用。 */
    suspend fun close() {
        // The collectors are cancelled before IDLE is set and the transport disconnects, so later
        // transport states are not forwarded over IDLE.
        pump?.cancel(); pump = null
        stateJob?.cancel(); stateJob = null
        val t = transport
        transport = null
        deviceName = null
        _state.value = TransportState.IDLE
        // Disconnect errors are swallowed, which lets close run repeatedly and from open.
        runCatching { t?.disconnect() }
        // Bytes not yet drained are discarded on close.
        synchronized(pending) { pending.reset() }
    }

    /** 释放持久协程作用域（[close] 不再取消它，可重复打开）。退出时调用。 */
    fun dispose() {
        // This does not disconnect the transport; call close first to release it. The jobs end
        // because they are children of the cancelled scope.
        pump = null; stateJob = null
        scope?.cancel(); scope = null
    }
}
