/*
 * Turns a table's raw record bytes, or rows already split into text columns, into RawRecord lists.
 * The binary path walks the buffer in fixed schema.recordLength steps. It reads a 12-byte
 * little-endian header (CRC, milliseconds, seconds, record number), checks the CRC and decodes the
 * fields through RecordTypes. Frames that fail the check are only counted. The ASCII path takes
 * the time and the record number from the first two columns. readUInt32 serves the header reads.
 */
package com.melvira.tdlogger.core.download

import com.melvira.tdlogger.core.protocol.Crc16
import com.melvira.tdlogger.core.protocol.FirmwareCaps
import com.melvira.tdlogger.core.protocol.RecordTime

/**
 * Decode raw record bytes into [RawRecord]s. Record boundaries are CRC-16
 * validated; bad frames are counted and skipped.
 */
object RawRecordDecoder {

    /**
     * Returns the decoded records, the number of CRC failures, and how many bytes remain after the
     * last whole record.
     */
    fun decode(bytes: ByteArray, schema: TableSchema, caps: FirmwareCaps): DecodeResult {
        val recordSize = schema.recordLength
        // A record shorter than 12 bytes cannot hold its header, so nothing is decoded and every
        // byte counts as left over.
        if (recordSize < 12) return DecodeResult(emptyList(), 0, bytes.size)

        // Lets RecordTypes.decode render a seconds value as timestamp text without milliseconds,
        // using the firmware's local-timestamp setting.
        val toText: (Long) -> String = { sec -> RecordTime.format(sec, 0, caps.usesLocalTimestamp, false) }
        val result = ArrayList<RawRecord>(bytes.size / recordSize)
        var badFrames = 0
        var offset = 0
        // Example: with recordSize 20 and 50 bytes, frames are read at offsets 0 and 20, the loop
        // stops at 40, and 10 bytes are left over.
        while (offset + recordSize <= bytes.size) {
            // Little-endian 16-bit fields: CRC, then milliseconds.
            val storedCrc = (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
            // The CRC covers every byte of the record after the stored CRC itself.
            val computedCrc = Crc16.modbus(bytes, offset + 2, offset + recordSize)
            val msec = (bytes[offset + 2].toInt() and 0xFF) or ((bytes[offset + 3].toInt() and 0xFF) shl 8)
            val sec = readUInt32(bytes, offset + 4)
            val recordNo = readUInt32(bytes, offset + 8).toInt()
            if (computedCrc != storedCrc) {
                badFrames++
            } else {
                var p = offset + 12
                val values = ArrayList<String>(schema.fieldTypes.size)
                for (type in schema.fieldTypes) {
                    values.add(RecordTypes.decode(bytes, p, type, toText))
                    // A type with no known size leaves p unchanged.
                    p += RecordTypes.sizeOf(type) ?: 0
                }
                result.add(RawRecord(recordNo, sec, msec, crcOk = true, values))
            }
            offset += recordSize
        }
        return DecodeResult(result, badFrames, bytes.size - offset)
    }

    /**
     * ASCII path: the device-local timestamp is the first column verbatim; the
     * second is the record number. Rows without a valid record number are skipped.
     */
    fun decodeAscii(rows: List<List<String>>): List<RawRecord> {
        val result = ArrayList<RawRecord>()
        for (row in rows) {
            if (row.size < 2) continue
            // A row [t, "17", a, b] yields record 17 with values [a, b]. sec stays 0 because
            // deviceTime carries the time.
            val recordNo = row[1].trim().toIntOrNull() ?: continue
            result.add(
                RawRecord(
                    recordNo = recordNo,
                    sec = 0L,
                    msec = 0,
                    crcOk = true,
                    values = row.drop(2),
                    deviceTime = row[0],
                ),
            )
        }
        return result
    }

    /**
     * Each byte is masked before shifting so sign extension cannot set high bits, and the result
     * lies in 0..4294967295.
     */
    private fun readUInt32(b: ByteArray, off: Int): Long =
        (b[off].toLong() and 0xFF) or
            ((b[off + 1].toLong() and 0xFF) shl 8) or
            ((b[off + 2].toLong() and 0xFF) shl 16) or
            ((b[off + 3].toLong() and 0xFF) shl 24) and 0xFFFFFFFFL
}
