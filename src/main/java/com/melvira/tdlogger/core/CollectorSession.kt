package com.melvira.tdlogger.core

import android.content.Context
import com.melvira.tdlogger.core.cloud.FileTokenStorage
import com.melvira.tdlogger.core.cloud.CachedTokenProvider
import com.melvira.tdlogger.core.protocol.FileStreamDecoder
import com.melvira.tdlogger.core.protocol.LineAssembler
import com.melvira.tdlogger.core.protocol.ResponseLine
import com.melvira.tdlogger.core.transport.AndroidTransportFactory
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.transport.Transport
import com.melvira.tdlogger.core.transport.TransportState
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 采集器会话：持有当前链路（[Transport]），一次只跑一个请求，把应答攒成行或字节块交给 [CollectorClient]，
 * 并把收发记进终端日志（[log]）。
 *
 * 应答没有结束符：收到首个字节后静默 quietMs 即视为收完；一直没有字节则等到 timeoutMs。
 */
class CollectorSession(private val context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tokens = CachedTokenProvider(FileTokenStorage(context))
    private val mutex = Mutex()
    private var rx = Channel<ByteArray>(Channel.UNLIMITED)
    private var links: Job? = null

    private val _transport = MutableStateFlow<Transport?>(null)
    val transport: StateFlow<Transport?> = _transport.asStateFlow()

    private val _state = MutableStateFlow(TransportState.IDLE)
    val state: StateFlow<TransportState> = _state.asStateFlow()

    private val _status = MutableStateFlow("未连接")
    val status: StateFlow<String> = _status.asStateFlow()

    private val _log = MutableStateFlow<List<LogEntry>>(emptyList())
    val log: StateFlow<List<LogEntry>> = _log.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val ids = AtomicLong()

    /** 链路自检信息（读次数、收字节等），随诊断包与出错提示一起给出。 */
    val linkDiagnostics: String
        get() = _transport.value?.let { t -> listOfNotNull(t.diagnostics.ifBlank { null }, t.problem).joinToString(" · ") }.orEmpty()

    fun isBluetoothLink(): Boolean = _transport.value?.link?.kind == LinkKind.BT_BLE

    fun isCloudChannel(): Boolean = _transport.value?.link?.kind == LinkKind.MQTT

    /**
     * 换到新链路并开始连接；立即把状态置为 CONNECTING，调用方随后等 [state] 变为 CONNECTED 或 FAILED。
     */
    fun connect(target: LinkTarget): Job {
        val old = _transport.value
        links?.cancel()
        rx = Channel(Channel.UNLIMITED)
        _state.value = TransportState.CONNECTING
        _status.value = "正在连接 ${target.displayName}"
        return scope.launch {
            runCatching { old?.disconnect() }
            val t = runCatching { AndroidTransportFactory.create(context, target, tokens) }.getOrElse {
                _state.value = TransportState.FAILED
                _status.value = "连接失败：${it.message ?: it.javaClass.simpleName}"
                return@launch
            }
            _transport.value = t
            note("连接 ${target.kind.label} · ${target.endpoint}")
            // incoming 不重放：先订阅再连接，连上后的第一个字节也不会漏。
            val inbox = rx
            links = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                launch(start = CoroutineStart.UNDISPATCHED) { t.incoming.collect { onIncoming(t, inbox, it) } }
                launch(start = CoroutineStart.UNDISPATCHED) { t.state.collect { _state.value = it } }
                launch(start = CoroutineStart.UNDISPATCHED) { t.status.collect { _status.value = it } }
            }
            runCatching { t.connect() }.onFailure {
                _state.value = TransportState.FAILED
                _status.value = "连接失败：${it.message ?: it.javaClass.simpleName}"
                addLog(LogDir.ERROR, _status.value)
            }
        }
    }

    /** 断开并放下当前链路（不挂起，界面可直接调用）。 */
    fun disconnect() {
        val t = _transport.value ?: return
        links?.cancel()
        links = null
        _transport.value = null
        _state.value = TransportState.IDLE
        _status.value = "未连接"
        scope.launch { runCatching { t.disconnect() } }
        note("已断开 ${t.link.displayName}")
    }

    private fun onIncoming(t: Transport, inbox: Channel<ByteArray>, chunk: ByteArray) {
        // 空闲填充是只含 0x00 的包，整包丢掉；数据里的 0x00（二进制记录、文件片）原样保留。
        if (chunk.isEmpty() || (t.channelConfig.stripIdleZeros && chunk.all { it == 0.toByte() })) return
        // 请求之外到来的字节（主动上报等）直接记进日志。
        if (mutex.isLocked) inbox.trySend(chunk) else addLog(LogDir.RX, TextCodec.decode(chunk), chunk)
    }

    /** 发一条命令，收应答行（已去掉 STX/ETX 与空行）。 */
    suspend fun request(command: String, timeoutMs: Long = 3000, quietMs: Long = 250): List<String> =
        exchange(command.toByteArray(Charsets.UTF_8) + LF, command, timeoutMs, quietMs)

    /** 原样发出 [payload]（如 -send file 的二进制包），收应答行；日志里记 [label]。 */
    suspend fun requestRaw(payload: ByteArray, label: String, quietMs: Long = 250): List<String> =
        exchange(payload, label, 3000, quietMs)

    private suspend fun exchange(payload: ByteArray, label: String, timeoutMs: Long, quietMs: Long): List<String> {
        val bytes = collect(payload, label, timeoutMs, quietMs) { false }
        val lines = ArrayList<String>()
        val assembler = LineAssembler()
        // 末行可能没有换行：补一个 LF 让它也出来。
        assembler.push(bytes + LF) { raw -> if (!ResponseLine.isBlank(raw)) lines.add(ResponseLine.clean(raw)) }
        lines.forEach { addLog(LogDir.RX, it, it.toByteArray(Charsets.UTF_8)) }
        return lines
    }

    /** 发命令收二进制块，收满 [expectedBytes] 或静默/超时为止。 */
    suspend fun requestBinaryPartial(command: String, expectedBytes: Int, timeoutMs: Long): BinaryChunk {
        val framed = currentTransport().channelConfig.framed
        val raw = collect(command.toByteArray(Charsets.UTF_8) + LF, command, timeoutMs, QUIET_BINARY_MS) {
            it >= expectedBytes + if (framed) 2 else 0
        }
        val bytes = FileStreamDecoder.stripTrailer(stripPreamble(raw, framed), framed)
        addLog(LogDir.RX, "${bytes.size}/$expectedBytes 字节", bytes, binary = true)
        return BinaryChunk(bytes, expectedBytes, raw.size)
    }

    /** 发 -get file 命令收一片文件字节（帧头帧尾、CRLF 已按 [FileStreamDecoder] 处理）。 */
    suspend fun requestFileChunk(command: String, want: Int, timeoutMs: Long): BinaryChunk {
        val framed = currentTransport().channelConfig.framed
        val decoder = FileStreamDecoder(framed)
        val raw = collect(command.toByteArray(Charsets.UTF_8) + LF, command, timeoutMs, QUIET_BINARY_MS) {
            it >= want + if (framed) 2 else 0
        }
        val out = ByteArrayOutputStream(raw.size)
        out.write(decoder.feed(raw))
        out.write(decoder.finish())
        val bytes = FileStreamDecoder.stripTrailer(out.toByteArray(), framed)
        addLog(LogDir.RX, "${bytes.size}/$want 字节", bytes, binary = true)
        return BinaryChunk(bytes, want, raw.size)
    }

    private fun stripPreamble(bytes: ByteArray, framed: Boolean): ByteArray {
        if (!framed) return bytes
        var i = 0
        while (i < bytes.size && bytes[i] == 0x03.toByte()) i++
        if (i < bytes.size && bytes[i] == 0x02.toByte()) i++
        return bytes.copyOfRange(i, bytes.size)
    }

    /**
     * 核心收发：清掉残留字节，写出，再收字节直到 [done] 为真、收到后静默 [quietMs]、或 [timeoutMs] 到时。
     */
    private suspend fun collect(
        payload: ByteArray, label: String, timeoutMs: Long, quietMs: Long, done: (Int) -> Boolean,
    ): ByteArray = mutex.withLock {
        val t = currentTransport()
        _busy.value = true
        try {
            drain()
            addLog(LogDir.TX, label, payload)
            t.write(t.channelConfig.passwordPrefix.toByteArray(Charsets.UTF_8) + payload)
            val out = ByteArrayOutputStream()
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!done(out.size())) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                val wait = if (out.size() == 0) left else minOf(left, quietMs)
                val chunk = withTimeoutOrNull(wait) { rx.receive() } ?: break
                out.write(chunk)
            }
            out.toByteArray()
        } finally {
            _busy.value = false
        }
    }

    private fun drain() {
        while (true) {
            val stale = rx.tryReceive().getOrNull() ?: return
            addLog(LogDir.RX, TextCodec.decode(stale), stale)
        }
    }

    /** 等链路安静 [ms] 毫秒，期间到达的字节丢弃（只记日志）；最多等 5 个静默期。 */
    suspend fun settleQuietly(ms: Long = 300) {
        mutex.withLock {
            val deadline = System.currentTimeMillis() + ms * 5
            while (System.currentTimeMillis() < deadline) {
                val chunk = withTimeoutOrNull(ms) { rx.receive() } ?: return
                addLog(LogDir.RX, TextCodec.decode(chunk), chunk)
            }
        }
    }

    /** 终端：发一条手输命令，应答只进日志。 */
    suspend fun sendCommand(text: String) {
        runCatching { request(text, 5_000, 400) }.onFailure { addLog(LogDir.ERROR, it.message ?: it.javaClass.simpleName) }
    }

    fun clearLog() {
        _log.value = emptyList()
    }

    /** 记一条说明（INFO）。 */
    fun note(text: String) = addLog(LogDir.INFO, text)

    /** 出错信息后附上链路自检，便于判断是链路还是设备的问题。 */
    fun withDiagnostics(message: String): String =
        linkDiagnostics.takeIf { it.isNotBlank() }?.let { "$message（$it）" } ?: message

    private fun currentTransport(): Transport {
        val t = _transport.value ?: throw java.io.IOException("尚未连接采集器")
        if (t.state.value != TransportState.CONNECTED) throw java.io.IOException("链路未就绪：${t.status.value}")
        return t
    }

    private fun addLog(dir: LogDir, text: String, bytes: ByteArray = text.toByteArray(Charsets.UTF_8), binary: Boolean = false) {
        val entry = LogEntry(
            id = ids.incrementAndGet(),
            time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()),
            dir = dir,
            text = text,
            hex = Hex.encode(if (bytes.size > MAX_HEX_BYTES) bytes.copyOf(MAX_HEX_BYTES) else bytes),
            binary = binary,
        )
        _log.update { (it + entry).takeLast(MAX_LOG) }
    }

    private companion object {
        val LF = byteArrayOf(0x0A)
        const val QUIET_BINARY_MS = 400L
        const val MAX_LOG = 2000
        const val MAX_HEX_BYTES = 4096
    }
}
