// Stand-in for the logger's side of the MQTT cloud link: connects to a broker (mosquitto) as the logger,
// takes commands from <model>/<imei>/transparent/set and answers on .../reply, each reply framed 0x02 ... 0x03.
package com.melvira.tdlogger.host.logger

import com.melvira.tdlogger.core.transport.mqtt.MqttCodec
import com.melvira.tdlogger.core.transport.mqtt.MqttPacket
import com.melvira.tdlogger.core.transport.mqtt.MqttStream
import com.melvira.tdlogger.core.transport.mqtt.MqttTarget
import com.melvira.tdlogger.core.transport.mqtt.MqttVersion
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * 采集器的云端一侧：以 MQTT 3.1.1 连上 broker、订阅命令主题，命令经带密码前缀的 [SimLogger.link] 处理，
 * 应答以 STX/ETX 成帧发到应答主题。构造返回时订阅已生效。
 */
class LoggerMqttHost(logger: SimLogger, brokerHost: String = "127.0.0.1", brokerPort: Int = 1883) : Closeable {
    private val topics = MqttTarget("", "", logger.imei, logger.model, "")
    private val link = logger.link(guarded = true)
    private val socket = Socket().apply { connect(InetSocketAddress(brokerHost, brokerPort), 5_000) }
    private val subscribed = CountDownLatch(1)
    private val v = MqttVersion.V3_1_1

    init {
        send(MqttCodec.connect("sim-logger-${logger.imei}", null, null, 0, version = v))
        send(MqttCodec.subscribe(1, topics.cmdTopic, 1, v))
        thread(isDaemon = true, name = "sim-logger-mqtt") { readLoop() }
        if (!subscribed.await(5, TimeUnit.SECONDS)) {
            close()
            throw IOException("broker $brokerHost:$brokerPort 没有确认订阅 ${topics.cmdTopic}")
        }
    }

    private fun readLoop() {
        val stream = MqttStream(v)
        val buf = ByteArray(8192)
        try {
            val input = socket.getInputStream()
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                for (p in stream.feed(buf.copyOf(n))) {
                    when (p) {
                        is MqttPacket.SubAck -> subscribed.countDown()
                        is MqttPacket.Publish -> onCommand(p)
                        else -> Unit
                    }
                }
            }
        } catch (_: IOException) {
        }
    }

    private fun onCommand(p: MqttPacket.Publish) {
        if (p.qos > 0) send(MqttCodec.puback(p.packetId, version = v))
        val reply = link.feed(p.payload)
        if (reply.isNotEmpty()) send(MqttCodec.publish(topics.respTopic, byteArrayOf(STX) + reply + byteArrayOf(ETX), 0, version = v))
    }

    private fun send(bytes: ByteArray) = synchronized(socket) {
        socket.getOutputStream().apply { write(bytes); flush() }
    }

    override fun close() {
        runCatching { send(MqttCodec.disconnect(version = v)) }
        runCatching { socket.close() }
    }

    private companion object {
        const val STX: Byte = 0x02
        const val ETX: Byte = 0x03
    }
}
