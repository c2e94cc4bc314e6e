package com.melvira.tdlogger.host.logger

import com.melvira.tdlogger.core.firmware.FirmwareProtocol
import com.melvira.tdlogger.core.firmware.FirmwareResp
import java.io.ByteArrayOutputStream

/**
 * Stand-in for the logger's bootloader mode (firmware upgrade over the serial line, the protocol of
 * FirmwareProtocol). The logger hands it the bytes it receives from the moment [startsHandshake] is true
 * until [active] turns false again; [feed] returns the reply bytes. Every reply is a 6-byte frame
 * `55 AA code16LE crc16LE`. [flashed] holds the image once the start-app command has run.
 */
class SimBootloader(private val model: String) {
    private val handshake = model.toByteArray(Charsets.US_ASCII) + 0
    private val buffer = ByteArrayOutputStream()
    private var image = ByteArrayOutputStream()
    private var appBytes = 0
    private var packetLen = 0

    var active = false
        private set

    /** The image written by the last completed upgrade, or null. */
    var flashed: ByteArray? = null
        private set

    /** True when [bytes] start with this model's handshake frame (model name + 0x00). */
    fun startsHandshake(bytes: ByteArray): Boolean =
        bytes.size >= handshake.size && bytes.copyOf(handshake.size).contentEquals(handshake)

    fun feed(bytes: ByteArray): ByteArray {
        buffer.write(bytes)
        val replies = ByteArrayOutputStream()
        while (true) replies.write(step() ?: break)
        return replies.toByteArray()
    }

    /** Handles one complete frame at the head of the buffer; null when more bytes are needed. */
    private fun step(): ByteArray? {
        val b = buffer.toByteArray()
        if (b.isEmpty()) return null
        if (startsHandshake(b)) {
            var n = 0
            while (b.size - n >= handshake.size && b.copyOfRange(n, n + handshake.size).contentEquals(handshake)) n += handshake.size
            consume(b, n)
            active = true
            return reply(FirmwareResp.SYSTEM_RESET)
        }
        if (b.size < handshake.size && handshake.copyOf(b.size).contentEquals(b)) return null
        val head = (b[0].toInt() and 0xFF) to (b.getOrNull(1)?.toInt()?.and(0xFF) ?: return null)
        val len = when (head) {
            FirmwareProtocol.FW_CMD to FirmwareProtocol.FW_SUB_ERASE, FirmwareProtocol.FW_CMD to FirmwareProtocol.FW_SUB_START_APP -> 11
            FirmwareProtocol.FW_DATA_SYNC0 to FirmwareProtocol.FW_DATA_SYNC1 ->
                if (packetLen == 0 || image.size() >= appBytes) null else 4 + minOf(packetLen, appBytes - image.size())
            else -> null
        }
        if (len == null) {
            consume(b, b.size)
            return reply(FirmwareResp.CMD_ERROR)
        }
        if (b.size < len) return null
        consume(b, len)
        if (FirmwareProtocol.crc16(b, 0, len - 2) != le(b, len - 2, 2)) return reply(FirmwareResp.CRC_ERROR)
        return when (head) {
            FirmwareProtocol.FW_CMD to FirmwareProtocol.FW_SUB_ERASE -> {
                appBytes = le(b, 2, 3)
                packetLen = le(b, 7, 2)
                image = ByteArrayOutputStream()
                reply(FirmwareResp.ERASE_OK)
            }
            FirmwareProtocol.FW_DATA_SYNC0 to FirmwareProtocol.FW_DATA_SYNC1 -> {
                image.write(b, 2, len - 4)
                reply(FirmwareResp.CRC_OK)
            }
            else -> // start app
                if (packetLen > 0 && image.size() == appBytes) {
                    flashed = image.toByteArray()
                    active = false
                    reply(FirmwareResp.UPGRADE_OK)
                } else reply(FirmwareResp.CMD_ERROR)
        }
    }

    private fun consume(b: ByteArray, n: Int) {
        buffer.reset()
        buffer.write(b, n, b.size - n)
    }

    private fun le(b: ByteArray, at: Int, width: Int): Int =
        (0 until width).sumOf { (b[at + it].toInt() and 0xFF) shl (8 * it) }

    /** A reply is a data frame whose payload is the 2-byte code. */
    private fun reply(code: FirmwareResp): ByteArray =
        FirmwareProtocol.dataFrame(byteArrayOf(code.code.toByte(), (code.code shr 8).toByte()), 0, 2)
}
