/*
 * Builds raw binary records by hand in a fixed layout and checks that RawRecordDecoder decodes
 * them, drops those with a broken CRC and counts the bytes left over; a schema shorter than the
 * record header decodes nothing. decodeAscii is checked on text rows, keeping only those with an
 * integer record number. Times are rendered through the FirmwareCaps parsed from the given version
 * string.
 */
package com.melvira.tdlogger.core.download

import com.melvira.tdlogger.core.protocol.Crc16
import com.melvira.tdlogger.core.protocol.FirmwareCaps
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RawRecordDecoderTest {
    /**
     * recordLength is the 12-byte header (CRC 2, msec 2, sec 4, record 4) plus IEEE4 4, INT2 2 and
     * SEC 4, which is 22.
     */
    private val schema = TableSchema(
        table = "T1",
        columns = emptyList(),
        fieldTypes = listOf("IEEE4", "INT2", "SEC"),
        recordLength = 12 + 4 + 2 + 4,
        msOption = true,
    )
    private val localCaps = FirmwareCaps.of("DL800 V2.1 260921")!!

    /** One record as P2 lays it out: CRC16 (Modbus over the rest), msec u16, sec u32, record u32, fields. */
    private fun record(no: Int, sec: Long, msec: Int, value: Float, count: Short, stamp: Long, breakCrc: Boolean = false): ByteArray {
        val b = ByteBuffer.allocate(schema.recordLength).order(ByteOrder.LITTLE_ENDIAN)
        b.putShort(0).putShort(msec.toShort()).putInt(sec.toInt()).putInt(no)
        b.putFloat(value).putShort(count).putInt(stamp.toInt())
        val bytes = b.array()
        // The CRC covers bytes 2 to the end and is stored low byte first in bytes 0 and 1;
        // breakCrc flips its lowest bit.
        val crc = Crc16.modbus(bytes, 2, bytes.size) xor (if (breakCrc) 1 else 0)
        bytes[0] = (crc and 0xFF).toByte(); bytes[1] = (crc shr 8).toByte()
        return bytes
    }

    @Test
    fun decodesRecordsSkipsBadCrcAndCountsTheTail() {
        // Three 22-byte records are followed by 5 stray bytes, too few for a fourth record.
        val bytes = record(7, 1_790_000_000L, 250, 21.5f, -3, 1_790_000_060L) +
            record(8, 1_790_000_060L, 0, 1f, 1, 0L, breakCrc = true) +
            record(9, 1_790_000_120L, 0, -0.25f, 32767, 1_790_000_120L) +
            ByteArray(5)
        val res = RawRecordDecoder.decode(bytes, schema, localCaps)
        // Record 8 carries the broken CRC and is left out.
        assertEquals(listOf(7, 9), res.records.map { it.recordNo })
        assertEquals(1, res.badCrc)
        assertEquals(5, res.leftoverBytes)
        assertTrue(res.truncated)
        val first = res.records[0]
        assertEquals(listOf("21.5", "-3", "2026-09-21 14:14:20"), first.values)
        // The header's msec of 250 is appended as ".250" when withMillis is set.
        assertEquals("2026-09-21 14:13:20.250", first.timeText(localCaps, withMillis = true))
        assertEquals(listOf("-0.25", "32767", "2026-09-21 14:15:20"), res.records[1].values)
    }

    @Test
    fun shortSchemaDecodesNothing() {
        // A recordLength of 8 is shorter than the 12-byte header, so none of the 30 bytes decode.
        val res = RawRecordDecoder.decode(ByteArray(30), schema.copy(recordLength = 8), localCaps)
        assertEquals(0, res.records.size)
        assertEquals(30, res.leftoverBytes)
    }

    @Test
    fun asciiRowsNeedARecordNumber() {
        // Column 0 is the time and column 1 the record number; "no" is not a number and ["only"]
        // has no second cell, so both rows are dropped.
        val recs = RawRecordDecoder.decodeAscii(listOf(listOf("2026-01-02 03:04:05", "12", "1.5", "7"), listOf("x", "no"), listOf("only")))
        assertEquals(1, recs.size)
        assertEquals(12, recs[0].recordNo)
        assertEquals(listOf("1.5", "7"), recs[0].values)
        assertEquals("2026-01-02 03:04:05", recs[0].timeText(localCaps, true))
    }
}
