package com.melvira.tdlogger.core.transport

import com.melvira.tdlogger.core.protocol.ChannelConfig
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 解耦后的数据链路传输抽象。
 *
 * 上层只通过本接口收发字节，切换链路只需替换 [Transport] 实现。
 */
interface Transport {
    /** 当前连接的目标端。 */
    val link: LinkTarget

    /** 连接状态流。 */
    val state: StateFlow<TransportState>

    /** 人类可读的状态描述。 */
    val status: StateFlow<String>

    /** 接收到的原始数据字节块流（每次 emit 一块）。 */
    val incoming: SharedFlow<ByteArray>

    /**
     * Implementations set state to CONNECTED or FAILED and throw on failure.
     */
    suspend fun connect()
    /**
     * Returns state to IDLE. Implementations may keep an earlier failure message in status.
     */
    suspend fun disconnect()

    /** 自检信息：累计读次数 / 收字节 / 静默时长，用于定位"为何收不到数据"。 */
    val diagnostics: String get() = ""

    /** 清零自检计数。 */
    fun resetStats() {}

    /** 当前读取循环的逻辑消息分段模式，默认 [ReadMode.PACKET]。 */
    val activeReadMode: ReadMode get() = ReadMode.PACKET

    /** 链路对会话读取管道的要求，默认 [ChannelConfig.DIRECT]。 */
    val channelConfig: ChannelConfig
        get() = ChannelConfig.DIRECT

    /** 链路诊断：返回当前问题描述，无问题时为 null。 */
    val problem: String? get() = null

    /** 设置读取模式；默认实现忽略。 */
    fun setReadMode(mode: ReadMode) {}

    /** 写入字节数据（命令下发）。 */
    suspend fun write(data: ByteArray)
}
