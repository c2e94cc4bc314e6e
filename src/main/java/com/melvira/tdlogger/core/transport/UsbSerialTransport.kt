/*
 * Runs a serial link over a USB OTG device. connect() finds the device by name, picks a driver and
 * port, and sizes packets from the first bulk IN endpoint. It then asks permission, opens the
 * connection and starts two coroutines on its own IO scope: the receive loop and a stall watchdog.
 * The receive loop switches between blocking per-packet reads and a ring of queued UsbRequests,
 * batching bytes and publishing them on incoming. Both loops and the problem and diagnostics
 * getters share readStartedAt and the volatile counters, and write() is serialized by a mutex and
 * needs a prior successful connect().
 */
package com.melvira.tdlogger.core.transport

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Build
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.melvira.tdlogger.core.serial.SerialParams
import com.melvira.tdlogger.core.usb.UsbDevices
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 通过 USB OTG 连接的串口。
 *
 * 收包有两条路，由 [setReadMode] 选择：
 * PACKET（逐包）：每次阻塞读一包。
 * PIPELINE（流水线）：[PIPELINE_DEPTH] 个请求同时挂在批量 IN 端点上，收完一包立刻重挂。
 * 流水线起不来时自动退回逐包。
 */
class UsbSerialTransport(
    private val context: Context,
    override val link: LinkTarget,
    internal val params: SerialParams = SerialParams(),
) : Transport {

    /**
     * CONNECTED is what keeps alive(), the watchdog and problem going; any other value makes both
     * loops exit at their next check.
     */
    private val _state = MutableStateFlow(TransportState.IDLE)
    override val state: StateFlow<TransportState> = _state
    private val _status = MutableStateFlow("未连接")
    override val status: StateFlow<String> = _status
    /**
     * With SUSPEND, once 256 batches are buffered for a slow subscriber, emitChunk suspends and so
     * pauses the receive loop instead of dropping data.
     */
    private val _incoming = MutableSharedFlow<ByteArray>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )
    override val incoming: SharedFlow<ByteArray> = _incoming

    /** 用户选的收包方式。 */
    @Volatile private var requestedMode: ReadMode = ReadMode.PIPELINE

    /** 当前跑的是哪条路。 */
    @Volatile private var pipelineActive = false

    /**
     * 流水线在这条连接上摔过一回，不再自动重试，直到重新连接或用户重新选流水线。
     */
    @Volatile private var pipelineBroken = false

    /**
     * Only records the choice; the running loop sees it at its next check, e.g. the pipeline exits
     * its while as soon as the mode becomes PACKET. Choosing PIPELINE again clears pipelineBroken
     * so it is retried.
     */
    override fun setReadMode(mode: ReadMode) {
        if (requestedMode == mode) return
        requestedMode = mode
        if (mode == ReadMode.PIPELINE) pipelineBroken = false
    }

    /**
     * Reports what is running, not what was requested: after a fallback requestedMode stays
     * PIPELINE while this says PACKET.
     */
    override val activeReadMode: ReadMode
        get() = if (pipelineActive) ReadMode.PIPELINE else ReadMode.PACKET

    private var port: UsbSerialPort? = null
    private var connection: UsbDeviceConnection? = null

    private var readJob: Job? = null

    /** 看门狗。和收包循环分开：收包循环卡在 read 里，自己喊不出来。 */
    private var watchdogJob: Job? = null

    /** 本次连接的批量 IN 端点，[wantPipeline] 靠它判断批量通道还在不在。 */
    @Volatile private var inEndpoint: UsbEndpoint? = null

    /** 写入互斥。 */
    private val writeLock = Mutex()

    /** 收包循环和看门狗协程跑在这里。 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 批量 IN 端点包长；诊断行在 UI 线程读它。 */
    @Volatile private var packetSize = DEFAULT_PACKET_SIZE

    /** 收包循环是否正在跑。 */
    @Volatile private var loopRunning = false

    /**
     * Looked up on each access; null means the device offers no USB host service.
     */
    private val manager: UsbManager?
        get() = context.getSystemService(Context.USB_SERVICE) as? UsbManager

    override suspend fun connect() {
        _state.value = TransportState.CONNECTING
        _status.value = "正在连接 ${link.displayName}"

        val mgr = manager ?: throw IOException("本机不支持 USB 主机模式")
        // Devices are matched by deviceName, which the link carries as its address.
        val device = mgr.deviceList.values.firstOrNull { it.deviceName == link.address }
            ?: throw IOException("USB 设备已拔出，请重新插好数据线后再连接")

        val driver = UsbDevices.driverFor(device)
            ?: throw IOException(
                "该 USB 设备的芯片型号未被识别（VID " +
                    "%04X / PID %04X），本机可能不支持它".format(device.vendorId, device.productId)
            )
        val p = driver.ports.firstOrNull()
            ?: throw IOException("该设备没有可用的串口通道")

        // 按端点的 wMaxPacketSize 定包长，拿不到就用默认值。
        val inEp = bulkInEndpoint(device)
        inEndpoint = inEp
        // E.g. an endpoint reporting 512 gives 512; a reported 0, or no bulk IN endpoint at all,
        // gives 64.
        packetSize = inEp?.let { it.maxPacketSize.takeIf { n -> n > 0 } } ?: DEFAULT_PACKET_SIZE
        // A new connection gets a fresh chance at pipeline reads.
        pipelineBroken = false
        Log.i(TAG, "批量 IN 端点包长 = ${packetSize} B")

        try {
            if (!mgr.hasPermission(device)) {
                _status.value = "请在系统弹窗里允许访问该 USB 设备"
                val granted = UsbDevices.requestPermission(context, device.deviceName)
                if (!granted) {
                    throw IOException(
                        if (UsbDevices.wasDenied(device.deviceName))
                            "USB 访问授权被拒绝 —— 重新插拔一次数据线可让系统再弹一次"
                        else
                            "没有拿到 USB 设备访问授权（系统弹窗没人点？）"
                    )
                }
            }

            // 打开设备并按串口参数打开端口。
            val opened = withContext(Dispatchers.IO) { openUsbConnection(mgr, device, p, this@UsbSerialTransport) }
            // Both are set before the state becomes CONNECTED, because readLoop and wantPipeline
            // read connection once alive() is true.
            connection = opened
            port = p

            _state.value = TransportState.CONNECTED
            _status.value = "已连接 ${link.displayName} · ${params.display}"

            // State must already be CONNECTED here, otherwise alive() is false and readLoop exits
            // at once.
            readJob = scope.launch {
                readLoop(p)
            }

            watchdogJob = scope.launch {
                readWatchdog()
            }
        } catch (e: Exception) {
            // Any failure, including a denied permission, releases whatever was opened and is
            // rethrown as IOException with the same message, so callers catch one type.
            closeQuietly()
            _state.value = TransportState.FAILED
            _status.value = "连接失败：${e.message ?: e.javaClass.simpleName}"
            throw IOException(e.message ?: "USB 串口打开失败", e)
        }
    }

    /** 这台设备的第一个批量 IN 端点，没有则为 null。 */
    private fun bulkInEndpoint(device: UsbDevice): UsbEndpoint? {
        // runCatching skips interfaces or endpoints that cannot be read instead of aborting the
        // scan.
        for (i in 0 until device.interfaceCount) {
            val usbIf = runCatching { device.getInterface(i) }.getOrNull() ?: continue
            for (j in 0 until usbIf.endpointCount) {
                val ep = runCatching { usbIf.getEndpoint(j) }.getOrNull() ?: continue
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_IN
                ) return ep
            }
        }
        return null
    }

    /**
     * Turns false once the scope is cancelled or the state leaves CONNECTED, whether set by
     * disconnect, the watchdog or a read failure.
     */
    private fun alive(): Boolean =
        scope.isActive && _state.value == TransportState.CONNECTED

    /** 用户要流水线、它没摔过、且连接和批量 IN 端点都在。 */
    private fun wantPipeline(): Boolean =
        requestedMode == ReadMode.PIPELINE && !pipelineBroken &&
            connection != null && inEndpoint != null

    /** 收包主循环：按需在流水线和逐包之间切换，退出时清掉运行标记。 */
    internal suspend fun readLoop(usbPort: UsbSerialPort) {
        loopRunning = true
        try {
            while (alive()) {
                val conn = connection
                val ep = inEndpoint
                // Same test as wantPipeline, but on local copies of connection and inEndpoint so
                // they are non-null for the call.
                if (requestedMode == ReadMode.PIPELINE && !pipelineBroken && conn != null && ep != null) {
                    // false = 流水线起不来，本连接改走逐包。
                    val done = pipelineReadLoop(conn, ep)
                    // false means the pipeline could not start or got no lengths; pipelineBroken
                    // then sends every later pass to packet reads until reconnection or
                    // setReadMode(PIPELINE).
                    if (!done) {
                        pipelineBroken = true
                        Log.w(TAG, "流水线读取不可用，退回逐包")
                    }
                    // A true result also loops back: after a disconnect alive() ends the loop,
                    // after a switch to PACKET the next pass goes to packetReadLoop.
                    continue
                }
                packetReadLoop(usbPort)
            }
        } finally {
            // Clearing these lets problem and diagnostics report a stopped loop rather than a
            // stuck read.
            readStartedAt = 0L
            loopRunning = false
            pipelineActive = false
        }
    }

    /** 逐包读：短包或攒满就交付；read 抛异常就判连接断开并结束。 */
    private suspend fun packetReadLoop(usbPort: UsbSerialPort) {
        // Sized from packetSize at entry; a read shorter than this buffer marks the end of a
        // transfer.
        val readBuf = ByteArray(packetSize)
        val chunk = ByteArrayOutputStream(AGGREGATE_BYTES)
        // Returns to readLoop as soon as the pipeline is wanted again, e.g. after
        // setReadMode(PIPELINE) clears pipelineBroken.
        while (alive() && !wantPipeline()) {
            // readStartedAt is set just before blocking, and it is what the watchdog measures.
            val started = nowMs()
            readStartedAt = started
            val n = try {
                usbPort.read(readBuf, READ_TIMEOUT_MS)
            } catch (e: Throwable) {
                readStartedAt = 0L
                Log.w(TAG, "read 抛异常，读循环结束", e)
                // Only a CONNECTED link is marked FAILED, so an exception caused by disconnect
                // closing the port leaves IDLE in place.
                if (_state.value == TransportState.CONNECTED) {
                    _state.value = TransportState.FAILED
                    _status.value = "连接已断开：${e.message ?: e.javaClass.simpleName}"
                }
                return
            }
            readStartedAt = 0L
            readCalls++
            when {
                n > 0 -> {
                    emptyReads = 0
                    rxTotal += n
                    lastDataAt = nowMs()
                    chunk.write(readBuf, 0, n)
                    // E.g. with 64-byte packets, 16 full reads fill 1024 bytes and emit one batch;
                    // a 20-byte read emits at once together with whatever is pending.
                    if (n < readBuf.size || chunk.size() >= AGGREGATE_BYTES) emitChunk(chunk)
                }
                else -> {
                    // 空读且几乎等满了读超时：算一次超时，把攒着的交出去。
                    emptyReads++
                    if (nowMs() - started >= 260) {
                        // Measured against READ_TIMEOUT_MS of 300: an empty read returning after
                        // 270 ms counts as a timeout and flushes, one returning after 100 ms only
                        // counts as empty.
                        timeouts++
                        emitChunk(chunk)
                    }
                }
            }
        }
        readStartedAt = 0L
    }

    /** 撤销并释放一个请求，吞掉所有异常；close 只在 API 28 起调用。 */
    private fun killRequest(req: UsbRequest) {
        // Cancelled first so the request is no longer pending when it is released.
        runCatching { req.cancel() }
        if (Build.VERSION.SDK_INT >= 28) {
            runCatching { req.close() }
        }
    }

    /**
     * 流水线读取：[PIPELINE_DEPTH] 个槽挂在批量 IN 端点上，收完一包立刻重挂。
     *
     * @return false  流水线起不来，让上层降级到逐包路；
     *         true   其余情况。
     */
    private suspend fun pipelineReadLoop(
        conn: UsbDeviceConnection,
        ep: UsbEndpoint,
    ): Boolean {
        // One direct buffer per slot, each packetSize long; slot i always queues buffers[i].
        val buffers = Array(PIPELINE_DEPTH) { ByteBuffer.allocateDirect(packetSize) }
        val requests = arrayOfNulls<UsbRequest>(PIPELINE_DEPTH)
        val chunk = ByteArrayOutputStream(AGGREGATE_BYTES)

        // 挂槽。一个都起不来就放弃流水线，不报连接错。
        for (i in 0 until PIPELINE_DEPTH) {
            // Slot 0 failing means no request can be queued at all, so the pipeline is dropped
            // without failing the connection; a later failure keeps the slots already armed.
            if (!armSlot(requests, conn, ep, buffers, i)) {
                if (i == 0) {
                    disarmAll(PIPELINE_DEPTH, requests)
                    return false
                }
                anomalies++
                break
            }
        }

        // E.g. if 40 of 128 slots armed, inFlight is 40 and the top of the loop retries the other
        // 88 on each pass.
        pipelineActive = true
        inFlight = requests.count { it != null }
        var spins = 0
        var delivered = 0
        try {
            // Ends with true when the mode switches to PACKET or the link stops being CONNECTED.
            while (alive() && requestedMode == ReadMode.PIPELINE) {
                if (inFlight < PIPELINE_DEPTH) {
                    for (i in 0 until PIPELINE_DEPTH) if (requests[i] == null) armSlot(requests, conn, ep, buffers, i)
                    inFlight = requests.count { it != null }
                    if (inFlight == 0) {
                        Log.w(TAG, "流水线一格都挂不上，退回逐包")
                        return false
                    }
                }
                // 攒着尾巴时只短等，好尽快交付。
                val waitMs = if (chunk.size() > 0) TAIL_FLUSH_MS else READ_TIMEOUT_MS.toLong()
                readStartedAt = nowMs()
                // requestWait returns null on an error (an unplugged device) and throws
                // TimeoutException when nothing completes in time.
                val req: UsbRequest? = try {
                    // Turning null into an exception routes a device error through the same
                    // failure path as any other throw.
                    conn.requestWait(waitMs) ?: throw IOException("USB 请求出错")
                } catch (e: TimeoutException) {
                    null
                } catch (e: Throwable) {
                    readStartedAt = 0L
                    Log.w(TAG, "requestWait 抛异常，流水线结束", e)
                    if (_state.value == TransportState.CONNECTED) {
                        _state.value = TransportState.FAILED
                        _status.value = "连接已断开：${e.message ?: e.javaClass.simpleName}"
                    }
                    // true, not false: the link itself is gone, so there is nothing to fall back
                    // to.
                    return true
                }
                readStartedAt = 0L
                readCalls++

                if (req == null) {
                    // 超时：把攒着的交出去。
                    emptyReads++
                    emitChunk(chunk)
                    continue
                }

                // 先认 clientData 里的槽号，不合法再按对象找。
                val idx = (req.clientData as? Int)?.takeIf { it in 0 until PIPELINE_DEPTH }
                    ?: requests.indexOfFirst { it === req }
                // idx is -1 only when clientData is not a valid slot and the request is not found
                // in the array either.
                if (idx < 0) {
                    // 认不出是哪一槽的请求：撤掉它，把空槽补上。
                    anomalies++
                    killRequest(req)
                    for (i in 0 until PIPELINE_DEPTH) if (requests[i] == null) armSlot(requests, conn, ep, buffers, i)
                    inFlight = requests.count { it != null }
                    continue
                }
                val rb = buffers[idx]
                // A completed read leaves position at the number of bytes received, so it serves
                // as the length.
                val n = rb.position()
                // Three length-less completions in a row before any data means pipeline reads do
                // not work on this link; after data has arrived they are only counted and
                // requeued.
                if (n <= 0) {
                    // 完成了却拿不到长度。还没收到过数据就连着 3 次，判流水线不可用。
                    spins++
                    if (delivered == 0 && spins >= 3) {
                        Log.w(TAG, "异步请求完成时拿不到长度，流水线判死")
                        return false
                    }
                    anomalies++
                    requeueOrRebuild(requests, conn, ep, buffers, req, rb, idx)
                    inFlight = requests.count { it != null }
                    continue
                }
                spins = 0
                delivered++

                val len = if (n > packetSize) packetSize else n
                (rb as Buffer).position(0)
                // len is capped at packetSize, the size each slot was queued with.
                val bytes = ByteArray(len)
                rb.get(bytes, 0, len)
                emptyReads = 0
                rxTotal += len
                lastDataAt = nowMs()

                // 收完这包立刻续挂，再攒进批次；短包或攒满就交付。
                requeueOrRebuild(requests, conn, ep, buffers, req, rb, idx)
                // Bytes are copied out first because requeueing clears the buffer; the slot is
                // requeued before batching so the device keeps a buffer waiting.
                inFlight = requests.count { it != null }

                chunk.write(bytes, 0, len)
                // Same short-packet and 1024-byte rules as packet reads.
                if (len < packetSize || chunk.size() >= AGGREGATE_BYTES) emitChunk(chunk)
            }
            return true
        } finally {
            // On any exit, including cancellation, every slot is cancelled and released and
            // leftover bytes are emitted.
            pipelineActive = false
            inFlight = 0
            disarmAll(PIPELINE_DEPTH, requests)
            emitChunk(chunk)
            readStartedAt = 0L
        }
    }

    /** 挂一槽。false = 挂不上。 */
    private fun armSlot(
        requests: Array<UsbRequest?>,
        conn: UsbDeviceConnection,
        ep: UsbEndpoint,
        buffers: Array<ByteBuffer>,
        idx: Int,
    ): Boolean = runCatching {
        // Releases any request already in the slot, so re-arming never leaves two for one slot.
        requests[idx]?.let { killRequest(it) }
        requests[idx] = null
        val req = UsbRequest()
        if (!req.initialize(conn, ep)) return@runCatching false
        // The slot index in clientData lets the wait loop find the slot without searching.
        req.clientData = idx
        (buffers[idx] as Buffer).clear()
        // The slot is filled only on a successful queue, so a non-null entry means that request is
        // in flight.
        if (req.queue(buffers[idx], packetSize)) { requests[idx] = req; true } else false
    }.getOrDefault(false)

    /** 把用完的槽原样续挂；续挂失败就为这一槽重建请求。 */
    private fun requeueOrRebuild(
        requests: Array<UsbRequest?>,
        conn: UsbDeviceConnection,
        ep: UsbEndpoint,
        buffers: Array<ByteBuffer>,
        req: UsbRequest,
        rb: ByteBuffer,
        idx: Int,
    ) {
        val requeued = runCatching {
            (rb as Buffer).clear()
            req.clientData = idx
            req.queue(rb, packetSize)
        }.getOrDefault(false)
        // A failed requeue is counted and the slot gets a new request; if that fails too it stays
        // null and the loop top re-arms it later.
        if (requeued) return
        anomalies++
        if (!armSlot(requests, conn, ep, buffers, idx)) requests[idx] = null
    }

    /** 撤掉前 [n] 个槽。 */
    private fun disarmAll(n: Int, requests: Array<UsbRequest?>) {
        for (i in 0 until n) {
            requests[i]?.let { killRequest(it) }
            requests[i] = null
        }
    }

    /** 飞行中的请求数 */
    @Volatile private var inFlight = 0

    /** 把攒下的字节作为一批发到 [incoming]；没有就不发。 */
    private suspend fun emitChunk(buf: ByteArrayOutputStream) {
        // Timeouts with nothing pending therefore publish nothing.
        if (buf.size() == 0) return
        val out = buf.toByteArray()
        // Reset after copying so the same stream gathers the next batch.
        buf.reset()

        lastReadSize = out.size
        if (out.size > maxReadSize) maxReadSize = out.size

        // Can suspend while the shared buffer is full, pausing whichever loop called it.
        _incoming.emit(out)
    }

    /** 每 500 ms 查一次；一次 read 卡过 [READ_STALL_MS] 就判连接死，停掉收包并关闭端口。 */
    internal suspend fun readWatchdog() {
        // Ends when the link leaves CONNECTED, so after disconnect or a read failure it stops on
        // its next tick.
        while (scope.isActive && _state.value == TransportState.CONNECTED) {
            delay(500)
            val started = readStartedAt
            // The state is checked again so a disconnect during the delay is not reported as a
            // stall. E.g. a read that started 3.2 s ago trips it on the next 500 ms tick.
            if (started != 0L && _state.value == TransportState.CONNECTED &&
                nowMs() - started >= READ_STALL_MS
            ) {
                readStartedAt = 0L
                Log.w(TAG, "read 卡住 ${nowMs() - started} ms，判掉这条连接")
                _state.value = TransportState.FAILED
                _status.value = "USB 读取卡住（${READ_STALL_MS} ms 无返回），连接已断开，请重新打开串口"
                // Cancelling cannot unblock a thread stuck in a native call, so the port and
                // connection are closed as well.
                runCatching { readJob?.cancel() }
                closeQuietly()
                return
            }
        }
    }

    /**
     * Null unless CONNECTED; checks a stuck read first, then a stopped loop, then a pipeline with
     * nothing in flight.
     */
    override val problem: String?
        get() {
            if (_state.value != TransportState.CONNECTED) return null
            val started = readStartedAt
            if (started > 0L) {
                val stuck = nowMs() - started
                // Whole seconds, truncated: a read stuck for 2500 ms reports 2.
                if (stuck > 1_000) return "USB 读取卡住 ${stuck / 1000} 秒，重开串口可恢复"
            }
            // readCalls > 0 keeps a loop that has not started yet from being reported as stopped.
            if (!loopRunning && readCalls > 0) return "接收循环已停，重开串口可恢复"
            if (pipelineActive && inFlight == 0) return "接收流水线没挂住请求，重开串口可恢复"
            return null
        }

    /** 清零读统计。 */
    override fun resetStats() {
        readCalls = 0
        emptyReads = 0
        timeouts = 0
        anomalies = 0
        rxTotal = 0
        lastReadSize = 0
        maxReadSize = 0
    }

    override suspend fun disconnect() {
        // State first, so alive() and the watchdog condition turn false before resources are
        // closed.
        _state.value = TransportState.IDLE
        _status.value = "未连接"
        readStartedAt = 0L
        watchdogJob?.cancel()
        watchdogJob = null
        // Closing before cancelling readJob releases a read blocked in the driver, which
        // cancellation alone would not.
        closeQuietly()
        readJob?.cancel()
        readJob = null
        loopRunning = false
        // Same counters as resetStats, plus lastDataAt so the next connection shows no data yet.
        readCalls = 0; emptyReads = 0; timeouts = 0; anomalies = 0; rxTotal = 0; lastReadSize = 0; maxReadSize = 0
        lastDataAt = 0
    }

    /** 关掉端口和连接，吞掉所有异常。 */
    private fun closeQuietly() {
        // port is nulled before closing, so a later write() throws IOException instead of using a
        // closed port.
        val p = port
        port = null
        inEndpoint = null
        pipelineActive = false
        runCatching { p?.close() }
        runCatching { connection?.close() }
        connection = null
    }

    /** 串行写入 [data]。 */
    override suspend fun write(data: ByteArray) {
        // Writes queue in call order on the mutex, each bounded by WRITE_TIMEOUT_MS.
        val p = port ?: throw IOException("未连接")
        writeLock.withLock {
            withContext(Dispatchers.IO) { p.write(data, WRITE_TIMEOUT_MS) }
        }
    }

    companion object {
        private const val TAG = "UsbSerial"
        const val BAUD_RATE = 921600

        /** 拿不到端点包长时的默认值。 */
        private const val DEFAULT_PACKET_SIZE = 64

        /** 攒够这么多字节就交付一批。 */
        private const val AGGREGATE_BYTES = 1024

        /** 流水线槽数。 */
        private const val PIPELINE_DEPTH = 128

        /**
         * Bounds each blocking read and is the idle wait of requestWait; the 260 ms check in
         * packet reads is measured against it.
         */
        private const val READ_TIMEOUT_MS = 300
        private const val WRITE_TIMEOUT_MS = 5000
        /** 有未交付的尾巴时 requestWait 只等这么久。 */
        private const val TAIL_FLUSH_MS = 40L
        internal const val WRITE_BUFFER_SIZE = 4096

        /** 一次 read 卡过这么久，判定通道已死。 */
        private const val READ_STALL_MS = 3_000L

        /** 单调时钟，毫秒。 */
        private fun nowMs(): Long = System.nanoTime() / 1_000_000L
    }

    // 下面全是 UI 读的统计，断开清零。
    @Volatile private var readCalls = 0
    @Volatile private var emptyReads = 0
    @Volatile private var timeouts = 0
    /** 最后一次收到数据的时刻，算静默时间。 */
    @Volatile private var lastDataAt = 0L
    /** 异常计数。 */
    @Volatile private var anomalies = 0
    /**
     * Long, unlike the other counters, since it sums bytes over the whole connection.
     */
    @Volatile private var rxTotal = 0L
    /** 末次读尺寸/历史最大读尺寸。 */
    @Volatile private var lastReadSize = 0
    @Volatile private var maxReadSize = 0
    /** read 开始时刻，0=当前不在读。看门狗盯的就是它。 */
    @Volatile private var readStartedAt = 0L

    /**
     * Built on demand from volatile fields read one by one, so values can come from slightly
     * different moments.
     */
    override val diagnostics: String
        get() {
            // Pipeline mode shows the in-flight count; packet mode shows read timeouts instead,
            // since only packetReadLoop counts them.
            val mode = if (pipelineActive) {
                "自检：流水线 · 在飞 $inFlight/$PIPELINE_DEPTH · 包长 $packetSize B · " +
                    "读 $readCalls 次 · 空读 $emptyReads · 收 $rxTotal B · " +
                    "末次 $lastReadSize B · 最大 $maxReadSize B"
            } else {
                "自检：逐包 · 包长 $packetSize B · 读 $readCalls 次 · 空读 $emptyReads · " +
                    "读超时 $timeouts · 收 $rxTotal B · 末次 $lastReadSize B · 最大 $maxReadSize B"
            }
            val tail = if (anomalies > 0) " · 异常 $anomalies" else ""
            // Order matters: a stopped loop is reported over a stuck read, which is reported over
            // silence time.
            if (!loopRunning) return "$mode$tail · 读循环已停"
            val wedged = readStartedAt.takeIf { it > 0 }
                ?.let { nowMs() - it }?.takeIf { it > 1_000 }
            if (wedged != null) return "$mode$tail · 读取卡住 $wedged ms"
            val last = lastDataAt.takeIf { it != 0L }
                ?: return "$mode$tail · 尚未收到数据"
            // Seconds since the last byte, truncated.
            val quiet = (nowMs() - last) / 1000
            return "$mode$tail · 静默 $quiet 秒"
        }
}
