/*
 * Flashes a firmware image onto SimBootloader through FirmwareFlasher, using a fake Transport
 * whose writes go straight to the bootloader and whose replies come back on incoming. Each
 * transport the flasher opens uses the same bootloader, and the test stores every FlashEvent in
 * events, which the cancel test also reads to decide when to stop. FirmwareCrypto.prepare is
 * checked to recognise plain, XOR-encoded and unknown images.
 */
package com.melvira.tdlogger.core.firmware

import com.melvira.tdlogger.core.protocol.CollectorCommands
import com.melvira.tdlogger.core.transport.LinkKind
import com.melvira.tdlogger.core.transport.LinkTarget
import com.melvira.tdlogger.core.transport.Transport
import com.melvira.tdlogger.core.transport.TransportState
import com.melvira.tdlogger.host.logger.SimBootloader
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FirmwareFlasherTest {
    /**
     * The path is relative, so the tests must run with the project directory as the working
     * directory.
     */
    private val raw = File("stubs/update/firmware/DL800_V1.2.261001.bin").readBytes()
    private val boot = SimBootloader("DL800")
    private val events = mutableListOf<FlashEvent>()

    /** The app's Transport with the simulated logger's bootloader mode at the other end. */
    private inner class SerialLine : Transport {
        override val link = LinkTarget(LinkKind.USB, "simulated logger", "sim")
        override val state = MutableStateFlow(TransportState.IDLE)
        override val status = MutableStateFlow("")
        override val incoming = MutableSharedFlow<ByteArray>(extraBufferCapacity = 16)
        override suspend fun connect() { state.value = TransportState.CONNECTED }
        override suspend fun disconnect() { state.value = TransportState.IDLE }
        override suspend fun write(data: ByteArray) {
            // Bytes are dropped until a write starts the handshake; after that every write is fed
            // to the bootloader and its reply emitted as incoming data.
            if (boot.active || boot.startsHandshake(data)) incoming.emit(boot.feed(data))
        }
    }

    /**
     * Each call of the transport factory makes a new SerialLine, but all of them use the same
     * boot.
     */
    private fun flasher(image: ByteArray, cancelled: () -> Boolean = { false }) = FirmwareFlasher(
        image, "DL800", CollectorCommands.dataloggerName(), { SerialLine() }, cancelled, { events += it },
    )

    @Test
    fun preparesRawAndEncodedImages() {
        assertEquals(FirmwareCrypto.Shape.PLAIN, FirmwareCrypto.prepare(raw).shape)
        // An XOR-encoded image must come back from prepare as the original raw bytes.
        assertArrayEquals(raw, FirmwareCrypto.prepare(FirmwareCrypto.xor(raw)).bytes)
        assertEquals(FirmwareCrypto.Shape.UNKNOWN, FirmwareCrypto.prepare("not firmware".toByteArray()).shape)
    }

    @Test
    fun flashesTheSimulatedLogger() = runBlocking {
        val image = FirmwareCrypto.prepare(raw).bytes
        val result = flasher(image).run()
        assertTrue(result.message, result.ok)
        assertEquals(image.size, result.sentBytes)
        // The bootloader must have received exactly the prepared image.
        assertArrayEquals(image, boot.flashed)
        assertEquals(FlashPhase.DONE, events.last().phase)
    }

    @Test
    fun cancelStopsBeforeTheNextPacket() = runBlocking {
        // Cancellation turns true once the first DATA event is recorded, so only one packet gets
        // out.
        val result = flasher(raw, cancelled = { events.any { it.phase == FlashPhase.DATA } }).run()
        assertFalse(result.ok)
        assertEquals(FirmwareProtocol.DEFAULT_PACKET_LEN, result.sentBytes)
        // A flash cut short leaves flashed null.
        assertNull(boot.flashed)
    }
}
