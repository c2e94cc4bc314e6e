/*
 * Carries raw bytes over a BLE GATT link to a serial-style module. connect() may bond first, then
 * opens GATT and suspends on connectSignal. The GATT callback then requests a larger MTU, starts
 * service discovery once, picks a write and a notify characteristic, writes the CCCD, and finally
 * completes or fails that signal. Incoming notifications are copied into incoming and counted for
 * diagnostics. write() splits data into MTU-sized chunks under a mutex and waits on writeSignal
 * for acknowledged writes. gatt, writeChar, notifyChar and mtu are shared by connect, the
 * callback, write and disconnect.
 */
package com.melvira.tdlogger.core.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.melvira.tdlogger.core.protocol.ChannelConfig
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 串口蓝牙模组的 BLE 透传实现。
 *
 * 手机把数据写进透传服务的可写特征值，模组返回的字节通过该服务的
 * 可通知特征值推回手机。这里统一按字节处理，上层协议无需感知传输方式。
 */
class BleUartTransport(
    private val context: Context,
    override val link: LinkTarget,
) : Transport {

    /**
     * A new ChannelConfig with stripIdleZeros set is built on every read of this property.
     */
    override val channelConfig: ChannelConfig
        get() = ChannelConfig(stripIdleZeros = true)

    private val _state = MutableStateFlow(TransportState.IDLE)
    override val state: StateFlow<TransportState> = _state

    /**
     * Free-text status that each connect step, fail(), completeConnect(), the disconnect callback
     * and disconnect() overwrite.
     */
    private val _status = MutableStateFlow("未连接")
    override val status: StateFlow<String> = _status

    // 缓冲满时丢弃最旧一包，慢消费不至于反压 GATT 回调。
    private val _incoming = MutableSharedFlow<ByteArray>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * tryEmit never suspends here; with no subscriber a packet is simply not kept, because replay
     * is zero.
     */
    override val incoming: SharedFlow<ByteArray> = _incoming

    /**
     * Set by connect() and cleared by disconnect(), by a failed connect, or by the disconnect
     * callback when it is still the same object.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Both characteristics are filled only by a successful onServicesDiscovered; write() treats a
     * null writeChar as not connected.
     */
    private var writeChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null

    /**
     * Cached from the device during connect and pairing, and read only by bondLabel() for
     * diagnostics.
     */
    @Volatile private var bondState: Int = BluetoothDevice.BOND_NONE

    // 接收侧诊断计数，跨线程读取，因此 volatile。
    @Volatile private var rxPackets = 0
    /**
     * These counters are reset at the start of every connect(), so diagnostics covers the current
     * connection only.
     */
    @Volatile private var rxBytes = 0L
    @Volatile private var rxMaxPacket = 0
    /**
     * Sums at most 200 gaps, so the average covers the early part of a long session.
     */
    @Volatile private var rxGapTotalMs = 0L
    @Volatile private var rxGapCount = 0
    @Volatile private var rxLastPacketAt = 0L
    /**
     * Appending stops once the length reaches 120, so the text can run a few characters past it:
     * at length 118, ",244" makes it 122.
     */
    private val rxSizes = StringBuilder()

    /**
     * Example: three 20-byte packets at 0, 10 and 30 ms give "收包 3 次 / 60 字节 · 单包最大 20 B · 平均间隔 15
     * ms · 长度序列 20,20,20", since (10 + 20) / 2 = 15.
     */
    override val diagnostics: String get() = buildString {
        append(bondLabel())
        append(" · 收包 $rxPackets 次 / $rxBytes 字节")
        if (rxPackets > 0) append(" · 单包最大 $rxMaxPacket B")
        if (rxGapCount > 0) append(" · 平均间隔 ${rxGapTotalMs / rxGapCount} ms")
        if (rxSizes.isNotEmpty()) append(" · 长度序列 $rxSizes")
    }

    /**
     * Any value other than BONDED or BONDING, including BOND_NONE, maps to the unpaired label.
     */
    private fun bondLabel(): String = when (bondState) {
        BluetoothDevice.BOND_BONDED -> "已配对"
        BluetoothDevice.BOND_BONDING -> "配对中"
        else -> "未配对"
    }

    /**
     * Serialises write() calls so that only one chunk is in flight and writeSignal is never
     * replaced while a callback may still use it.
     */
    private val writeLock = Mutex()
    /**
     * 0 before subscribing, 1 after the first CCCD write, 2 after the one indicate retry.
     */
    private var cccdAttempt = 0
    private var useIndicate = false
    /**
     * Awaited by connect(). completeConnect completes it; fail and a disconnect complete it
     * exceptionally. Only the first completion counts.
     */
    private var connectSignal: CompletableDeferred<Unit>? = null
    /**
     * Volatile because write() sets it in a coroutine, while onCharacteristicWrite reads it on the
     * GATT callback thread.
     */
    @Volatile private var writeSignal: CompletableDeferred<Unit>? = null

    /**
     * 23 is the default BLE ATT MTU; it stays at 23 unless onMtuChanged reports a new value.
     */
    private var mtu = 23
    private val mainHandler = Handler(Looper.getMainLooper())
    private var mtuFallback: Runnable? = null
    /**
     * Guards discoverOnce so that discovery starts at most once per connect(), even when both
     * onMtuChanged and the fallback timer fire.
     */
    private var servicesRequested = false

    private val callback = object : BluetoothGattCallback() {

        // When requestMtu returns false, discovery starts at once; otherwise it waits for
        // onMtuChanged or the fallback timer.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 先请求加大 MTU，拿到 MTU 结果后再发现服务
                if (!g.requestMtu(TARGET_MTU)) discoverOnce(g) else scheduleMtuFallback(g)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only an established link is downgraded to FAILED here. A drop during connecting
                // is reported instead through the failed connectSignal, which makes connect()
                // throw.
                if (_state.value == TransportState.CONNECTED) {
                    _state.value = TransportState.FAILED
                    _status.value = if (rxBytes == 0L) "连接已断开（全程没收到任何数据）"
                    else "连接已断开 · $diagnostics"
                }
                connectSignal?.completeExceptionally(IOException("GATT 已断开 (status=$status)"))
                cancelMtuFallback()
                runCatching { g.close() }
                // The identity check keeps a newer connection stored in gatt from being cleared by
                // a late callback from an old one.
                if (gatt === g) gatt = null
            }
        }

        // The MTU is stored whatever the status. With 247, write() uses 244-byte chunks; with 23
        // it uses 20-byte chunks.
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            cancelMtuFallback()
            this@BleUartTransport.mtu = mtu
            discoverOnce(g)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("服务发现失败 (status=$status)"); return
            }
            // A failure reading the service list counts as an empty list, which then ends in the
            // "no service found" failure.
            val services = runCatching { g.services }.getOrNull().orEmpty()

            // Only one UUID is tried: the configured one if it parses, otherwise DEFAULT_SERVICE.
            // When it is not found, the first service with both a writable and a notifiable
            // characteristic is used instead.
            val wantService = link.bleServiceUuid?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            val svc = services.firstOrNull { it.uuid == (wantService ?: DEFAULT_SERVICE) }
                ?: services.firstOrNull { s ->
                    s.characteristics.any { it.isWritable() } &&
                        s.characteristics.any { it.isNotifiable() }
                }
            if (svc == null) { fail("未找到可用的透传服务，请在连接设置里指定服务 UUID"); return }

            // An unparseable configured UUID counts as absent. The order is: configured UUID, then
            // DEFAULT_WRITE, then the first writable characteristic of the chosen service.
            val wantWrite = link.bleWriteUuid?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            val wc = wantWrite?.let { svc.getCharacteristic(it) }
                ?: svc.getCharacteristic(DEFAULT_WRITE)
                ?: svc.characteristics.firstOrNull { it.isWritable() }

            // Same three-step lookup as for writing, using DEFAULT_NOTIFY and the
            // notify-or-indicate property test.
            val wantNotify = link.bleNotifyUuid?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            val nc = wantNotify?.let { svc.getCharacteristic(it) }
                ?: svc.getCharacteristic(DEFAULT_NOTIFY)
                ?: svc.characteristics.firstOrNull { it.isNotifiable() }

            if (wc == null || nc == null) {
                fail("服务 ${svc.uuid} 缺少可写或可通知的特征")
                return
            }
            writeChar = wc
            notifyChar = nc

            // 先本地开启通知/指示，再写 CCCD 远端描述符
            if (!g.setCharacteristicNotification(nc, true)) {
                fail("无法开启通知（模组不接受本地订阅）")
                return
            }
            // Without this descriptor, connect completes with a note and no remote subscription is
            // written.
            val cccd = nc.getDescriptor(CCCD)
            if (cccd == null) {
                completeConnect("无 CCCD，未写通知描述符")
                return
            }
            // 仅支持 Indicate、没有 Notify 的特征直接按 indicate 订阅，省掉一次必然失败的尝试。
            useIndicate = (nc.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0 &&
                (nc.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            // Marks the first attempt, so onDescriptorWrite allows at most one retry.
            cccdAttempt = 1
            writeCccd(g, cccd)
        }

        override fun onDescriptorWrite(
            g: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            // Only the CCCD outcome matters here; writes to other descriptors are ignored.
            if (descriptor.uuid != CCCD) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                completeConnect()
                return
            }
            // CCCD 写被拒：先把 notify 换成 indicate 重试一次，不行就明确失败，绝不在零订阅下假连接。
            val nc = notifyChar
            val canIndicate = nc != null &&
                (nc.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            // Example: a characteristic with NOTIFY and INDICATE whose first notify write is
            // rejected is retried once with the indication value. A second rejection, or a
            // rejection on an indicate-only characteristic, goes to fail().
            if (cccdAttempt == 1 && canIndicate && !useIndicate) {
                cccdAttempt = 2
                useIndicate = true
                writeCccd(g, descriptor)
                return
            }
            fail(
                "设备拒绝订阅通知（status=$status）：链路能连上，但收不到任何数据。" +
                    "请断开重连一次；仍不行就把 GATT 服务的 UUID 填到连接设置里",
            )
        }

        // Empty packets are dropped before counting, so they affect neither the counters nor
        // incoming.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            val v = c.value ?: return
            if (v.isEmpty()) return
            rxPackets++
            rxBytes += v.size
            if (v.size > rxMaxPacket) rxMaxPacket = v.size
            // nanoTime is monotonic, so gaps are not skewed by wall-clock changes. The first
            // packet only sets rxLastPacketAt and adds no gap.
            val now = System.nanoTime() / 1_000_000
            if (rxLastPacketAt != 0L && rxGapCount < 200) {
                rxGapTotalMs += now - rxLastPacketAt
                rxGapCount++
            }
            rxLastPacketAt = now
            if (rxSizes.length < 120) {
                if (rxSizes.isNotEmpty()) rxSizes.append(',')
                rxSizes.append(v.size)
            }
            // 拷贝后再发出，不把特征值内部缓冲的引用交出去。
            _incoming.tryEmit(v.copyOf())
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            c: BluetoothGattCharacteristic,
            status: Int,
        ) {
            // A callback with no waiting write is ignored, as happens for no-response chunks,
            // which clear writeSignal straight after starting.
            val sig = writeSignal ?: return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sig.complete(Unit)
            } else {
                sig.completeExceptionally(IOException("写入失败 (status=$status)"))
            }
        }
    }

    /**
     * All per-connection state is reset first, so retries start from a clean subscription state, a
     * 23-byte MTU and zeroed counters.
     */
    override suspend fun connect() {
        _state.value = TransportState.CONNECTING
        _status.value = "正在连接 ${link.displayName}"
        servicesRequested = false
        cccdAttempt = 0
        useIndicate = false
        rxBytes = 0; rxPackets = 0; rxMaxPacket = 0
        rxGapTotalMs = 0; rxGapCount = 0
        rxLastPacketAt = 0; rxSizes.clear()
        mtu = 23

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // Each early refusal also sets FAILED, as the interface asks of connect().
        val adapter = manager?.adapter ?: throw IOException("本机不支持蓝牙").also { fail("连接失败：${it.message}") }
        if (!adapter.isEnabled) throw IOException("蓝牙未开启").also { fail("连接失败：${it.message}") }

        // 先结束扫描
        runCatching { adapter.cancelDiscovery() }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, which is turned
        // into an IOException here.
        val device = try {
            adapter.getRemoteDevice(link.address)
        } catch (e: IllegalArgumentException) {
            throw IOException("无效的蓝牙地址：${link.address}").also { fail("连接失败：${it.message}") }
        }

        // 记录当前配对状态
        bondState = runCatching { device.bondState }.getOrDefault(BluetoothDevice.BOND_NONE)

        // 未配对时先请求配对：用户在系统弹窗里输入设备配对码。
        if (bondState != BluetoothDevice.BOND_BONDED) {
            // A failed or cancelled bonding does not stop the connection attempt. After a
            // successful one, PAIR_SETTLE_MS passes before GATT is opened.
            if (ensureBonded(device)) {
                _status.value = "配对完成，正在建立数据链路"
                delay(PAIR_SETTLE_MS)
            } else {
                // 配对被取消/超时，不阻断，直接尝试建链
                _status.value = "未配对，直接尝试建立链路"
            }
        }

        // The signal is installed before connectGatt, so that callbacks arriving straight away can
        // already complete or fail it.
        val signal = CompletableDeferred<Unit>()
        connectSignal = signal
        // autoConnect is false, so this is a direct connection attempt; TRANSPORT_LE forces BLE
        // for dual-mode devices.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)

        try {
            // A timeout, a fail() call or a disconnect during setup all end in this catch. The
            // catch stops the MTU timer, closes the GATT and sets FAILED.
            withTimeout(CONNECT_TIMEOUT_MS) { signal.await() }
        } catch (e: Exception) {
            cancelMtuFallback()
            runCatching { gatt?.close() }
            gatt = null
            _state.value = TransportState.FAILED
            _status.value = "连接失败：${e.message ?: "超时"}"
            throw IOException(e.message ?: "BLE 连接超时", e)
        }
    }

    /**
     * Example status: "已连接 <name> · BLE MTU 247 · notify", followed by " · note" when a note is
     * given.
     */
    private fun completeConnect(note: String? = null) {
        _state.value = TransportState.CONNECTED
        val pipe = if (useIndicate) "indicate" else "notify"
        _status.value = buildString {
            append("已连接 ${link.displayName} · BLE MTU $mtu · $pipe")
            if (note != null) append(" · $note")
        }
        connectSignal?.complete(Unit)
    }

    /**
     * Runs on the main looper. If onMtuChanged has not arrived after 1200 ms, discovery goes ahead
     * with mtu still 23.
     */
    private fun scheduleMtuFallback(g: BluetoothGatt) {
        cancelMtuFallback()
        val fallback = Runnable { discoverOnce(g) }
        mtuFallback = fallback
        mainHandler.postDelayed(fallback, MTU_FALLBACK_MS)
    }

    private fun cancelMtuFallback() {
        mtuFallback?.let { mainHandler.removeCallbacks(it) }
        mtuFallback = null
    }

    /**
     * If the discovery request cannot be started, connect fails through fail() instead of waiting
     * for the timeout.
     */
    private fun discoverOnce(g: BluetoothGatt) {
        if (servicesRequested) return
        servicesRequested = true
        if (!g.discoverServices()) fail("发起服务发现失败")
    }

    /**
     * The result of this write arrives in onDescriptorWrite, which either finishes connecting or
     * makes the one retry.
     */
    private fun writeCccd(g: BluetoothGatt, cccd: BluetoothGattDescriptor) {
        val value = if (useIndicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        cccd.value = value
        g.writeDescriptor(cccd)
    }

    /**
     * Marks the transport FAILED. While connect() is waiting, this also makes it throw with the
     * same reason.
     */
    private fun fail(reason: String) {
        _state.value = TransportState.FAILED
        _status.value = reason
        connectSignal?.completeExceptionally(IOException(reason))
    }

    /**
     * 确保设备已配对：必要时发起配对，等待用户在系统弹窗里输入
     * 设备配对码确认。已配对则立即返回 true。
     */
    @SuppressLint("MissingPermission")
    private suspend fun ensureBonded(device: BluetoothDevice): Boolean {
        // When bonding is already under way, createBond is skipped and the code only waits for the
        // result.
        if (device.bondState == BluetoothDevice.BOND_BONDED) return true
        if (device.bondState != BluetoothDevice.BOND_BONDING) {
            _status.value = "需要配对：请在系统弹窗里输入设备配对码（见设备铭牌）"
            // When createBond is refused or throws, no wait takes place; the bond state is read
            // again and used as the answer.
            if (!runCatching { device.createBond() }.getOrDefault(false)) {
                bondState = runCatching { device.bondState }.getOrDefault(BluetoothDevice.BOND_NONE)
                return bondState == BluetoothDevice.BOND_BONDED
            }
        } else {
            _status.value = "正在配对：请输入设备配对码（见设备铭牌）"
        }
        // The final answer is true if the broadcast reported BONDED or if the state read
        // afterwards is BONDED.
        val ok = awaitBond(device)
        bondState = runCatching { device.bondState }.getOrDefault(BluetoothDevice.BOND_NONE)
        return ok || bondState == BluetoothDevice.BOND_BONDED
    }

    /**
     * Completes true on BONDED and false on BOND_NONE; BONDING broadcasts and broadcasts for other
     * devices are ignored. The method returns false on a 30 s timeout or when the receiver cannot
     * be registered.
     */
    @SuppressLint("MissingPermission")
    private suspend fun awaitBond(device: BluetoothDevice): Boolean {
        // 用 application context 注册/注销配对状态广播。
        val appContext = context.applicationContext
        val result = CompletableDeferred<Boolean>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                @Suppress("DEPRECATION")
                val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return
                // Addresses are compared ignoring case, so a different letter case in the address
                // still matches the same device.
                if (!dev.address.equals(device.address, ignoreCase = true)) return
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                    BluetoothDevice.BOND_BONDED -> result.complete(true)
                    BluetoothDevice.BOND_NONE -> result.complete(false)
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        val registered = runCatching {
            // The registerReceiver overload with a flags argument only exists from API 33, so
            // older versions use the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                appContext.registerReceiver(receiver, filter)
            }
        }.isSuccess
        if (!registered) return false
        return try {
            withTimeoutOrNull(PAIR_TIMEOUT_MS) { result.await() } == true
        } finally {
            runCatching { appContext.unregisterReceiver(receiver) }
        }
    }

    /**
     * The fields are cleared before closing, so a concurrent write() fails with "not connected"
     * instead of using a closing GATT. State is set to IDLE directly and does not wait for any
     * callback.
     */
    @SuppressLint("MissingPermission")
    override suspend fun disconnect() {
        val g = gatt
        gatt = null
        writeChar = null
        notifyChar = null
        cancelMtuFallback()
        withContext(Dispatchers.IO) {
            runCatching { g?.disconnect() }
            runCatching { g?.close() }
        }
        _state.value = TransportState.IDLE
        _status.value = "未连接"
    }

    @SuppressLint("MissingPermission")
    override suspend fun write(data: ByteArray) {
        val g = gatt ?: throw IOException("未连接")
        val wc = writeChar ?: throw IOException("未连接")
        // The chunk size is the MTU minus the 3-byte ATT header, never below 20. Example: with MTU
        // 247, 600 bytes are sent as 244, 244 and 112.
        val chunkSize = (mtu - 3).coerceAtLeast(20)
        // The write type is chosen from the characteristic: no-response only when it lacks
        // PROPERTY_WRITE.
        val noResponse = (wc.properties and
            BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
        val writeType = if (noResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

        writeLock.withLock {
            var off = 0
            while (off < data.size) {
                val len = minOf(chunkSize, data.size - off)
                val chunk = data.copyOfRange(off, off + len)

                val sig = CompletableDeferred<Unit>()
                writeSignal = sig
                val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(wc, chunk, writeType) == BluetoothStatusCodes.SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        wc.writeType = writeType
                        wc.value = chunk
                        g.writeCharacteristic(wc)
                    }
                }
                // When a chunk cannot be started, the rest of data is not sent and the IOException
                // leaves the lock.
                if (!started) {
                    writeSignal = null
                    throw IOException("写入特征值失败")
                }

                if (!noResponse) {
                    // A failed status and no callback within 3 s both lead to the same "写入超时"
                    // IOException.
                    val done = withTimeoutOrNull(WRITE_TIMEOUT_MS) {
                        runCatching { sig.await() }.isSuccess
                    }
                    writeSignal = null
                    if (done != true) throw IOException("写入超时")
                } else {
                    writeSignal = null
                    // 无应答写不回 ack：包间留间隔，小分包时间隔放大。
                    if (off + len < data.size) {
                        // With MTU 23 (chunk 20) the gap is 40 ms, and with 244-byte chunks it is
                        // 20 ms. No delay follows the last chunk.
                        delay(if (chunkSize >= 64) CHUNK_GAP_MS else CHUNK_GAP_SMALL_MTU_MS)
                    }
                }
                off += len
            }
        }
    }

    companion object {
        /**
         * MTU requested on connect; onMtuChanged stores whatever value is actually granted.
         */
        private const val TARGET_MTU = 247
        private const val CONNECT_TIMEOUT_MS = 15_000L

        // onMtuChanged 迟迟不回调时，超时后按默认 MTU 继续发现服务。
        private const val MTU_FALLBACK_MS = 1_200L
        /**
         * Bounds how long awaitBond waits for the pairing result broadcast.
         */
        private const val PAIR_TIMEOUT_MS = 30_000L
        private const val PAIR_SETTLE_MS = 1_500L
        private const val WRITE_TIMEOUT_MS = 3_000L

        // 无应答写的包间间隔：分包不小于 64 字节用 20ms，否则 40ms。
        private const val CHUNK_GAP_MS = 20L
        private const val CHUNK_GAP_SMALL_MTU_MS = 40L

        // 默认透传服务与特征；找不到时按特征属性挑选。
        val DEFAULT_SERVICE: UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB")
        val DEFAULT_WRITE: UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB")
        val DEFAULT_NOTIFY: UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB")
        /**
         * Standard UUID of the Client Characteristic Configuration descriptor, which turns
         * notifications or indications on.
         */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB")
    }

    /**
     * True when the characteristic has either write property; used when falling back to a service
     * or characteristic scan.
     */
    private fun BluetoothGattCharacteristic.isWritable() =
        (properties and
            (BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0

    /**
     * True when the characteristic has notify or indicate; used in the same fallback scans as
     * isWritable.
     */
    private fun BluetoothGattCharacteristic.isNotifiable() =
        (properties and
            (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0
}
