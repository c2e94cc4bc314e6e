package com.melvira.tdlogger.core.download

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Table-file record-type sizes and binary field decoding.
 *
 * All multi-byte values are read little-endian.
 */
object RecordTypes {

    /** Byte size of a data-field record-type token, or null if unrecognised. */
    fun sizeOf(type: String): Int? = when (type.trim().uppercase()) {
        // integral
        "INT1", "BYTE", "CHAR", "UINT1" -> 1
        "INT2", "SHORT", "UINT2", "WORD" -> 2
        "INT4", "LONG", "UINT4", "ULONG", "SEC", "TIMESTAMP", "TIME" -> 4
        "SIGNED2" -> 2
        "SIGNED4" -> 4
        // boolean
        "BOOL", "BOOLEAN" -> 4
        // floating point
        "FLOAT", "IEEE4", "REAL4", "FLOAT4" -> 4
        "DOUBLE", "REAL8", "FLOAT8" -> 8
        "FP2", "FP4" -> 4
        "FP8" -> 8
        else -> null
    }

    /**
     * Significant decimal digits to print for a data-field record type:
     * 6 for 4-byte floating point, 15 for 8-byte floating point, 0 for everything else.
     */
    private fun significantDigits(type: String): Int = when (type.trim().uppercase()) {
        "FP2", "FP4", "FLOAT", "IEEE4", "REAL4", "FLOAT4" -> 6
        "FP8", "DOUBLE", "REAL8", "FLOAT8" -> 15
        else -> 0
    }

    /**
     * Decode one record field at [off] into printable text. `timeSeconds` converts a
     * timestamp field (unsigned 32-bit seconds) to text. Unknown types give "".
     */
    fun decode(bytes: ByteArray, off: Int, type: String, timeSeconds: (Long) -> String): String {
        return when (type.trim().uppercase()) {
            "INT1", "BYTE", "CHAR" -> (bytes[off].toInt() and 0xFF).toByte().toString()
            "UINT1"    -> (bytes[off].toInt() and 0xFF).toString()
            "INT2", "SHORT" -> readShort(bytes, off).toString()
            "UINT2", "WORD" -> (readShort(bytes, off).toInt() and 0xFFFF).toString()
            "INT4", "LONG" -> readInt(bytes, off).toString()
            "SIGNED2" -> readShort(bytes, off).toString()
            "SIGNED4" -> readInt(bytes, off).toString()
            "UINT4", "ULONG" -> (readInt(bytes, off).toLong() and 0xFFFFFFFFL).toString()
            // BOOL / BOOLEAN: any non-zero 4-byte int => 1.
            "BOOL", "BOOLEAN" -> if (readInt(bytes, off) != 0) "1" else "0"
            // Timestamp field stored as unsigned seconds; raw 0 shows as an empty string.
            "TIMESTAMP", "SEC", "TIME" -> {
                // Masked to unsigned so bytes FF FF FF FF give 4294967295 seconds, not -1.
                val s = readInt(bytes, off).toLong() and 0xFFFFFFFFL
                if (s == 0L) "" else timeSeconds(s)
            }
            // 64-bit IEEE double.
            "FP8", "DOUBLE", "REAL8", "FLOAT8" ->
                formatSignificant(
                    Double.fromBits(readLong(bytes, off)),
                    significantDigits(type)
                )
            // 32-bit IEEE float.
            "FP2", "FP4", "FLOAT", "IEEE4", "REAL4", "FLOAT4" -> {
                val f = Float.fromBits(readInt(bytes, off))
                formatSignificant(f.toDouble(), significantDigits(type))
            }
            else -> ""
        }
    }

    /**
     * Up to [digits] significant digits (rounded half-up), trailing zeros trimmed.
     * Values whose decimal exponent lies outside (-7, 21) are written as mantissa + "e±exp".
     * With [digits] <= 0 the value is printed as a whole number if integral, else as is.
     */
    fun formatSignificant(value: Double, digits: Int): String {
        when {
            value.isNaN() -> return "NaN"
            value.isInfinite() -> return if (value > 0) "Infinity" else "-Infinity"
            // Negative zero equals 0.0 here, so it also prints "0".
            value == 0.0 -> return "0"
            digits <= 0 -> return if (value == kotlin.math.floor(value)) value.toLong().toString() else value.toString()
        }
        // BigDecimal(value) holds the exact binary value, so a widened float like 0.1f rounds back
        // to "0.1" at 6 digits.
        val bd = BigDecimal(value)
            .round(MathContext(digits, RoundingMode.HALF_UP))
            .stripTrailingZeros()
        // Decimal exponent of the leading digit, e.g. 1234.5 has precision 5 and scale 1, giving
        // 3; 0.00012 has precision 2 and scale 5, giving -4.
        val exp10 = bd.precision() - bd.scale() - 1
        // Exponents from -6 to 20 print plainly; 1.5E21 becomes "1.5e+21" and 1E-7 becomes "1e-7".
        return if (exp10 < 21 && exp10 > -7) bd.toPlainString()
        else bd.movePointLeft(exp10).stripTrailingZeros().toPlainString() +
            (if (exp10 >= 0) "e+" else "e-") + kotlin.math.abs(exp10)
    }

    /**
     * Each byte is masked so its sign bit is not extended; bytes 01 00 00 00 give 1.
     */
    private fun readInt(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)

    private fun readLong(b: ByteArray, o: Int): Long {
        var r = 0L
        // Walks from the last byte to the first, so the byte at [o] ends up least significant.
        for (i in 7 downTo 0) r = (r shl 8) or (b[o + i].toLong() and 0xFFL)
        return r
    }

    /**
     * Keeps the sign, so bytes FF FF give -1; UINT2 re-masks this to 65535.
     */
    private fun readShort(b: ByteArray, o: Int): Short =
        ((b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)).toShort()
}
