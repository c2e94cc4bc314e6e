package com.melvira.tdlogger.core.transport.mqtt

import com.melvira.tdlogger.core.cloud.MelviraCloud
import com.melvira.tdlogger.core.cloud.TokenProvider
import com.melvira.tdlogger.core.protocol.ChannelConfig
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.transport.Transport
import com.melvira.tdlogger.core.transport.TransportState
import java.io.IOException
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 云端链路：经 MQTT broker 与采集器透传。命令发到 [MqttTarget.cmdTopic]，采集器的应答从
 * [MqttTarget.respTopic] 回来。先试 MQTT 5，broker 因协议版本拒绝时退到 3.1.1（[MqttVersionPolicy]）。
 * 登录令牌由 [TokenProvider] 给出，作 MQTT 密码。
 */
class MqttTransport(
    override val link: LinkTarget,
    private val target: MqttTarget,
    private val tokens: TokenProvider,
) : Transport {

    private val _state = MutableStateFlow(TransportState.IDLE)
    override val state: StateFlow<TransportState> = _state.asStateFlow()

    private val _status = MutableStateFlow("未连接")
    override val status: StateFlow<String> = _status.asStateFlow()

    private val _incoming = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.SUSPEND)
    override val incoming: SharedFlow<ByteArray> = _incoming.asSharedFlow()

    /** 云端透传带设备密码前缀，应答以 STX/ETX 成帧。 */
    override val channelConfig: ChannelConfig = ChannelConfig(password = target.commPassword, framed = true)

    @Volatile private var version = MqttVersionPolicy.first()
    @Volatile private var published = 0
    @Volatile private var received = 0
    override val diagnostics: String get() = "${version.label} · 发 $published 包 · 收 $received 包"

    private var socket: Socket? = null
    private var scope: CoroutineScope? = null
    private val writeLock = Mutex()
    private val packetIds = AtomicInteger(0)
    private var connAck: CompletableDeferred<MqttPacket.ConnAck>? = null
    private var subAck: CompletableDeferred<MqttPacket.SubAck>? = null
    private val pubAcks = ConcurrentHashMap<Int, CompletableDeferred<MqttPacket.PubAck>>()

    override suspend fun connect() {
        _state.value = TransportState.CONNECTING
        _status.value = "正在登录数据云平台"
        try {
            val token = tokens.token(target.username, target.password)
            _status.value = "正在连接 ${MelviraCloud.MQTT_HOST}:${MelviraCloud.MQTT_PORT}"
            var v = MqttVersionPolicy.first()
            while (true) {
                val ack = open(v, token)
                if (MqttConnAck.isAccepted(ack.reasonCode)) break
                close()
                v = MqttVersionPolicy.fallback(v, ack.reasonCode)
                    ?: throw IOException("MQTT 连接被拒绝：${MqttConnAck.describe(ack.reasonCode, v)}")
            }
            val sub = CompletableDeferred<MqttPacket.SubAck>().also { subAck = it }
            send(MqttCodec.subscribe(nextId(), target.respTopic, 1, v))
            val codes = withTimeout(HANDSHAKE_MS) { SubAckAwaiter(sub).await() }.reasonCodes
            if (codes.any { it >= 0x80 }) throw IOException("订阅应答主题被拒绝：${target.respTopic}")
            scope?.launch { keepAlive() }
            _state.value = TransportState.CONNECTED
            _status.value = listOfNotNull("已连接云端 ${target.imei} · ${v.label}", MqttVersionPolicy.notice(v)).joinToString(" · ")
        } catch (e: Exception) {
            close()
            _state.value = TransportState.FAILED
            _status.value = "云端连接失败：${e.message ?: e.javaClass.simpleName}"
            throw if (e is IOException) e else IOException(e.message ?: e.javaClass.simpleName, e)
        }
    }

    /** 开 socket、起读循环、发 CONNECT，返回 CONNACK。 */
    private suspend fun open(v: MqttVersion, token: String): MqttPacket.ConnAck {
        version = v
        val sock = withContext(Dispatchers.IO) { TcpSocketConnector(MelviraCloud.MQTT_HOST, MelviraCloud.MQTT_PORT, CONNECT_TIMEOUT_MS) }
        socket = sock
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scope = it }
        val ack = CompletableDeferred<MqttPacket.ConnAck>().also { connAck = it }
        s.launch { readLoop(sock, MqttStream(v)) }
        val clientId = "tdlogger-" + java.lang.Long.toHexString(System.nanoTime())
        send(MqttCodec.connect(clientId, target.username, token.toByteArray(Charsets.UTF_8), KEEP_ALIVE_S, version = v))
        return withTimeout(HANDSHAKE_MS) { ConnAckAwaiter(ack).await() }
    }

    private suspend fun readLoop(sock: Socket, stream: MqttStream) {
        val buf = ByteArray(8192)
        try {
            val input = sock.getInputStream()
            while (true) {
                val n = input.read(buf)
                if (n < 0) throw IOException("broker 关闭了连接")
                for (p in stream.feed(buf.copyOf(n))) onPacket(p)
            }
        } catch (e: Exception) {
            connAck?.completeExceptionally(e)
            subAck?.completeExceptionally(e)
            pubAcks.values.forEach { it.completeExceptionally(e) }
            if (_state.value == TransportState.CONNECTED) {
                _state.value = TransportState.FAILED
                _status.value = "云端连接已断开：${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    private suspend fun onPacket(p: MqttPacket) {
        when (p) {
            is MqttPacket.ConnAck -> connAck?.complete(p)
            is MqttPacket.SubAck -> subAck?.complete(p)
            is MqttPacket.PubAck -> pubAcks.remove(p.packetId)?.complete(p)
            is MqttPacket.Publish -> {
                if (p.qos > 0) send(MqttCodec.puback(p.packetId, version = version))
                if (p.topic == target.respTopic) {
                    received++
                    _incoming.emit(p.payload)
                }
            }
            else -> Unit
        }
    }

    private suspend fun keepAlive() {
        while (scope?.isActive == true) {
            delay(KEEP_ALIVE_S * 500L)
            runCatching { send(MqttCodec.pingreq()) }
        }
    }

    /** 发一条命令：QoS 1 发布并等 PUBACK；MQTT 5 下「无匹配订阅者」说明采集器不在线。 */
    override suspend fun write(data: ByteArray) {
        if (_state.value != TransportState.CONNECTED) throw IOException("云端未连接")
        val id = nextId()
        val ack = CompletableDeferred<MqttPacket.PubAck>().also { pubAcks[id] = it }
        send(MqttCodec.publish(target.cmdTopic, data, 1, id, version = version))
        published++
        val rc = try {
            withTimeout(HANDSHAKE_MS) { PubAckAwaiter(ack).await() }.reasonCode
        } finally {
            pubAcks.remove(id)
        }
        if (rc == MqttCodec.PUBACK_NO_MATCHING_SUBSCRIBERS) throw IOException("采集器不在线：没有设备订阅 ${target.cmdTopic}")
    }

    private suspend fun send(bytes: ByteArray) {
        val sock = socket ?: throw IOException("云端未连接")
        writeLock.withLock { withContext(Dispatchers.IO) { RawSocketWriter(sock, bytes).write() } }
    }

    private fun nextId(): Int = packetIds.updateAndGet { if (it >= 0xFFFF) 1 else it + 1 }

    private fun close() {
        scope?.cancel()
        scope = null
        runCatching { socket?.close() }
        socket = null
    }

    override suspend fun disconnect() {
        val was = _state.value
        _state.value = TransportState.IDLE
        _status.value = "已断开"
        if (was == TransportState.CONNECTED) runCatching { send(MqttCodec.disconnect(version = version)) }
        close()
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000
        const val HANDSHAKE_MS = 10_000L
        const val KEEP_ALIVE_S = 60
    }
}
