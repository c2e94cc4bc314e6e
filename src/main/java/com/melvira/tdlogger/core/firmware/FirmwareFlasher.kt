/*
 * Drives a bootloader firmware upgrade over a Transport. run plans the packets, and runFlash opens
 * a Session whose collector coroutine feeds received bytes into an RxBuffer. flashAll then runs
 * handshake, erase, transfer, finish and verify in that order, stopping at the first failing step.
 * Each step goes through exchange, which clears the buffer, writes one frame and waits on the
 * buffer's signal until a fixed-length reply arrives or the timeout elapses. verdictFor decides
 * for each packet whether to continue, stop as complete or abort, and every stage is reported
 * through emit.
 */
package com.melvira.tdlogger.core.firmware

import com.melvira.tdlogger.core.transport.Transport
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** 按单包写后的回执判定：CRC_OK 为确认；UPGRADE_OK / SYSTEM_RESET 仅在最后一包时表示完成，否则视为异常；其它（含无回执）均为异常。 */
internal fun verdictFor(idx: Int, total: Int, code: FirmwareResp?): PacketVerdict = when (code) {
    FirmwareResp.CRC_OK -> PacketVerdict.ACK
    // Example with total = 10: UPGRADE_OK after idx 9 gives DONE, but after idx 3 it gives
    // ANOMALY. A null code, which codeOf returns for no reply or a bad CRC, gives ANOMALY.
    FirmwareResp.UPGRADE_OK, FirmwareResp.SYSTEM_RESET ->
        if (idx == total - 1) PacketVerdict.DONE else PacketVerdict.ANOMALY
    else -> PacketVerdict.ANOMALY
}

/**
 * 经 bootloader 协议（[FirmwareProtocol]）把 [firmware] 刷进采集器：
 * 握手 → 擦除 → 逐包写入 → 启动应用程序 → 发 [verifyCommand] 命令确认启动。
 *
 * [openTransport] 给出要用的传输层（null = 没有可用串口）；[cancelled] 在每一步与每一包前查询；
 * 过程经 [onProgress] 报出 [FlashEvent]。
 */
class FirmwareFlasher(
    private val firmware: ByteArray,
    private val model: String,
    private val verifyCommand: String,
    private val openTransport: suspend () -> Transport?,
    private val cancelled: () -> Boolean = { false },
    private val onProgress: (FlashEvent) -> Unit = {},
) {
    /** 收包缓冲：收集协程追加字节，每次追加发一次 [signal]。 */
    internal class RxBuffer {
        /**
         * CONFLATED keeps at most one pending signal, so trySend never blocks append. Several
         * chunks arriving between waits wake the waiter only once, so waiters recheck size in a
         * loop.
         */
        val signal = Channel<Unit>(Channel.CONFLATED)
        private val bytes = ByteArrayOutputStream()

        val size: Int get() = synchronized(bytes) { bytes.size() }

        fun append(chunk: ByteArray) {
            synchronized(bytes) { bytes.write(chunk) }
            signal.trySend(Unit)
        }

        /** 取出前 [n] 字节，其余留在缓冲里。 */
        fun take(n: Int): ByteArray = synchronized(bytes) {
            // n must not exceed the buffered size, and callers check size before taking. Example:
            // with 10 bytes buffered, take(7) returns the first 7 and leaves 3.
            val all = bytes.toByteArray()
            bytes.reset()
            bytes.write(all, n, all.size - n)
            all.copyOf(n)
        }

        fun clear() = synchronized(bytes) { bytes.reset() }
    }

    /** 一次打开的串口会话：传输层、收包缓冲与收集协程。 */
    internal class Session(val transport: Transport, val rx: RxBuffer, private val collector: Job) {
        suspend fun close() {
            // The collector stops before the port is disconnected. NonCancellable lets disconnect
            // run even when close is reached because the caller was cancelled.
            collector.cancel()
            withContext(NonCancellable) { transport.disconnect() }
        }
    }

    /** 刷写整个固件；结束（含失败、中止）时串口已关闭。 */
    suspend fun run(): FlashResult {
        val plan = FirmwareProtocol.planPackets(firmware.size)
        // coroutineScope parents the collector launched in openSession, and run returns only after
        // that child ends, which Session.close ensures by cancelling it.
        return coroutineScope { runFlash(this, plan) }
    }

    internal fun isCancelled(): Boolean = cancelled()

    /** 取传输层并连接，起收包协程；没有传输层或已中止时为 null。 */
    internal suspend fun openSession(scope: CoroutineScope): Session? {
        // Checked before openTransport, so a cancelled run never opens the port.
        if (isCancelled()) return null
        emit(FlashPhase.OPEN, FlashLevel.INFO, "打开串口")
        val transport = openTransport() ?: return null
        transport.connect()
        emit(FlashPhase.OPEN, FlashLevel.INFO, "已连接 ${transport.link.displayName}")
        val rx = RxBuffer()
        // The collector is launched here, before any frame is written, so it can receive the reply
        // to the first handshake.
        return Session(transport, rx, launchRxCollector(scope, transport, rx))
    }

    internal suspend fun flashAll(session: Session, plan: PacketPlan): FlashResult {
        handshake(session).let { if (!it.ok) return FlashResult.fail(it.message) }
        erase(session, plan).let { if (!it.ok) return FlashResult.fail(it.message) }
        val out = transfer(session, plan)
        when (out.kind) {
            // out.sent counts only bytes whose packets were accepted, so a cancel between packets
            // leaves a partly written image.
            TransferKind.CANCELLED -> return FlashResult.fail("已中止：已写入 ${out.sent} 字节，设备需重新升级", out.sent)
            TransferKind.ANOMALY -> return FlashResult.fail(out.message, out.sent)
            TransferKind.CLEAN -> Unit
        }
        // 末包已声明完成（升级成功 / 已复位）时不再发启动命令。
        val finish = if (out.declared == null) finish(session) else StepResult(true, out.message, out.declared == FirmwareResp.SYSTEM_RESET)
        if (!finish.ok) return FlashResult.fail(finish.message, out.sent)
        // verify always returns ok, so once finish succeeds the result is success; the message
        // says whether the device answered.
        val verify = verify(session, finish.sawReset)
        emit(FlashPhase.DONE, FlashLevel.INFO, verify.message, 1f, out.sent, plan.appBytes)
        return FlashResult(true, verify.message, verify.sawReset, out.sent)
    }

    private suspend fun handshake(s: Session): StepResult {
        // Up to HANDSHAKE_TRIES attempts of HANDSHAKE_WAIT_MS each. Any reply with a valid CRC
        // counts, whatever its code.
        repeat(HANDSHAKE_TRIES) { i ->
            if (isCancelled()) return StepResult(false, "已中止（设备未被擦写）")
            emit(FlashPhase.HANDSHAKE, FlashLevel.INFO, "握手 $model（第 ${i + 1} 次）")
            val reply = exchange(s, FirmwareProtocol.handshakeBurst(model), HANDSHAKE_WAIT_MS)
            if (reply != null && reply.crcOk) return StepResult(true, reply.label)
        }
        return StepResult(false, "设备无应答：请确认型号 $model 与串口无误，给采集器重新上电后再试")
    }

    private suspend fun erase(s: Session, plan: PacketPlan): StepResult {
        if (isCancelled()) return StepResult(false, "已中止（设备未被擦写）")
        emit(FlashPhase.ERASE, FlashLevel.INFO, "擦除 ${plan.appBytes} 字节")
        val reply = exchange(s, FirmwareProtocol.eraseCommand(plan.appBytes, plan.packetLen), ERASE_WAIT_MS)
        // codeOf yields ERASE_OK only for a non-null reply with a valid CRC, so reply is non-null
        // on this branch.
        return if (codeOf(reply) == FirmwareResp.ERASE_OK) StepResult(true, reply!!.label)
        else StepResult(false, "擦除失败：${describe(reply)}")
    }

    private suspend fun transfer(s: Session, plan: PacketPlan): TransferOutcome {
        emit(FlashPhase.START, FlashLevel.INFO, "开始传输：${plan.packetCount} 包", 0f, 0, plan.appBytes)
        var sent = 0
        for (idx in 0 until plan.packetCount) {
            if (isCancelled()) return TransferOutcome(TransferKind.CANCELLED, sent)
            // Example: with packetCount 3, packetLen 256 and lastPacketLen 100, the lengths are
            // 256, 256, 100 and the offsets are 0, 256, 512.
            val len = if (idx == plan.packetCount - 1) plan.lastPacketLen else plan.packetLen
            // sent doubles as the firmware offset of this frame, because it grows only after a
            // packet is accepted.
            val reply = exchange(s, FirmwareProtocol.dataFrame(firmware, sent, len), PACKET_WAIT_MS)
            val code = codeOf(reply)
            val verdict = verdictFor(idx, plan.packetCount, code)
            if (verdict == PacketVerdict.ANOMALY) {
                return TransferOutcome(TransferKind.ANOMALY, sent, "第 ${idx + 1}/${plan.packetCount} 包：${describe(reply)}", code)
            }
            sent += len
            // The progress fraction is sent / appBytes; for example, 512 of 1024 bytes reports
            // 0.5.
            emit(FlashPhase.DATA, FlashLevel.INFO, "第 ${idx + 1}/${plan.packetCount} 包", sent.toFloat() / plan.appBytes, sent, plan.appBytes)
            // A completion code on the last packet returns declared set, which makes flashAll skip
            // finish.
            if (verdict == PacketVerdict.DONE) return TransferOutcome(TransferKind.CLEAN, sent, reply!!.label, code)
        }
        // If every packet got only CRC_OK, declared stays null and flashAll sends the start
        // command.
        return TransferOutcome(TransferKind.CLEAN, sent)
    }

    private suspend fun finish(s: Session): StepResult {
        emit(FlashPhase.FINISH, FlashLevel.INFO, "启动应用程序")
        val reply = exchange(s, FirmwareProtocol.startAppCommand(), FINISH_WAIT_MS)
        val code = codeOf(reply)
        return if (code == FirmwareResp.UPGRADE_OK || code == FirmwareResp.SYSTEM_RESET) {
            // Either completion code counts as success; sawReset records whether it was
            // SYSTEM_RESET.
            StepResult(true, reply!!.label, code == FirmwareResp.SYSTEM_RESET)
        } else StepResult(false, "固件已写入，启动失败：${describe(reply)}")
    }

    /** 向重启后的应用程序发 [verifyCommand] 命令；有回话即确认已启动。没有回话只警告，升级本身已成功。 */
    private suspend fun verify(s: Session, sawReset: Boolean): StepResult {
        emit(FlashPhase.VERIFY, FlashLevel.INFO, "确认启动：$verifyCommand")
        // Leftover bootloader bytes are dropped, so only the application's answer is read.
        s.rx.clear()
        s.transport.write((verifyCommand + "\n").toByteArray(Charsets.UTF_8))
        val answer = withTimeoutOrNull(VERIFY_WAIT_MS) {
            // Waits for the first byte, then VERIFY_QUIET_MS more for the rest of the answer. Both
            // waits fall inside the VERIFY_WAIT_MS timeout.
            while (s.rx.size == 0) s.rx.awaitData()
            delay(VERIFY_QUIET_MS)
            String(s.rx.take(s.rx.size), Charsets.UTF_8).trim()
        }
        // A timeout gives null and a whitespace-only answer trims to empty; both are treated as no
        // answer.
        if (answer.isNullOrEmpty()) {
            emit(FlashPhase.VERIFY, FlashLevel.WARN, "设备未应答，请确认设备已重新启动")
            return StepResult(true, "升级成功（未确认启动）", sawReset)
        }
        // Any answer sets sawReset to true, and only its first line is shown.
        return StepResult(true, "升级成功，设备已启动：${answer.lines().first()}", true)
    }

    /** 发一帧并等一个 [FirmwareProtocol.RESPONSE_LEN] 字节的回包；超时为 null。 */
    private suspend fun exchange(s: Session, frame: ByteArray, timeoutMs: Long): FirmwareFrame? {
        // Clearing first drops stale bytes so the reply is read from its start. Bytes beyond
        // RESPONSE_LEN stay buffered until the next clear.
        s.rx.clear()
        s.transport.write(frame)
        val reply = withTimeoutOrNull(timeoutMs) {
            while (s.rx.size < FirmwareProtocol.RESPONSE_LEN) s.rx.awaitData()
            s.rx.take(FirmwareProtocol.RESPONSE_LEN)
        } ?: return null
        return FirmwareProtocol.parseResponse(reply)
    }

    // A reply with a bad CRC is treated like no reply, and its code is ignored.
    private fun codeOf(reply: FirmwareFrame?): FirmwareResp? = reply?.takeIf { it.crcOk }?.code

    private fun describe(reply: FirmwareFrame?): String = when {
        reply == null -> "设备无应答"
        !reply.crcOk -> "回包校验不符（${reply.hex}）"
        else -> reply.label
    }

    // A progress of -1 marks events that carry no progress, with sent and total left at 0.
    private fun emit(phase: FlashPhase, level: FlashLevel, message: String, progress: Float = -1f, sent: Int = 0, total: Int = 0) =
        onProgress(FlashEvent(phase, level, message, progress, sent, total))

    private companion object {
        const val HANDSHAKE_TRIES = 5
        const val HANDSHAKE_WAIT_MS = 1_000L
        const val ERASE_WAIT_MS = 15_000L
        const val PACKET_WAIT_MS = 3_000L
        const val FINISH_WAIT_MS = 5_000L
        const val VERIFY_WAIT_MS = 3_000L
        const val VERIFY_QUIET_MS = 300L
    }
}
