/*
 * Feeds CsvDataFile a small CSV with a four-line header and mixed cells, then checks the parsed
 * names, units, meta values and notes, and the per-column statistics that DataFileStats derives
 * from the rows. Further tests pin down DataFileStats's number and broken-cell rules, and the
 * placeholder names used when the header lines are missing.
 */
package com.melvira.tdlogger.core.datafile

import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CsvDataFileTest {
    /**
     * A byte-order mark and a CRLF lead the first line, and later lines end with a bare LF. After
     * the meta line come names, units and storage kinds, then four data rows.
     */
    private val csv = "\uFEFFCSV,站点:北坡,设备:D1,表:T1\r\n" +
        "时间,记录号,温度,湿度,状态\n" +
        "TS,RN,℃,%,\n" +
        "Smp,Smp,Avg,Max,Smp\n" +
        "2026-05-01 10:00:00,1,20.5,61,ok\n" +
        "2026-05-01 10:01:00,2,\"21.5\",,NaN\n" +
        "2026-05-01 09:59:00,3,22.5 C,63,ERR\n" +
        "2026-05-01 10:03:00,4,NS,64\n"

    @Test
    fun readsHeaderMetaRowsAndColumnStats() {
        val file = CsvDataFile.read(StringReader(csv), "T1.csv")
        assertEquals("T1", file.table)
        assertEquals("北坡", file.metaValue("站点"))
        assertEquals(listOf("时间", "记录号", "温度", "湿度", "状态"), file.names)
        assertEquals("℃", file.unitAt(2))
        assertEquals("Max", file.storageAt(3))
        assertEquals(4, file.rows.size)
        // dataLineCount counts the data lines, here matching the rows kept.
        assertEquals(4, file.dataLineCount)
        // the time going back and the short last row are both noted
        assertTrue(file.notes.any { it.contains("1 处时间") })
        assertTrue(file.notes.any { it.contains("1 行列数") })

        val stats = DataFileStats.columns(file)
        // Only the value columns get statistics: the time and record-number columns are left out.
        assertEquals(listOf("温度", "湿度", "状态"), stats.map { it.name })
        val temp = stats[0]
        assertEquals(3, temp.samples)       // 20.5, "21.5" (quoted), 22.5 (leading number of "22.5 C")
        assertEquals(0, temp.blank)
        assertEquals(1, temp.invalid)       // NS
        assertEquals(20.5, temp.min!!, 1e-9)
        assertEquals(22.5, temp.max!!, 1e-9)
        assertEquals(21.5, temp.median!!, 1e-9)
        // Of 20.5, 21.5 and 22.5 the squared deviations sum to 2, and 2 / (3 - 1) = 1 gives a std
        // of 1.0, the sample rather than the population form.
        assertEquals(1.0, temp.std!!, 1e-9)
        val hum = stats[1]
        assertEquals(3, hum.samples)
        assertEquals(1, hum.blank)
        // The humidity values 61, 63 and 64 sum to 188, and 188 / 3 is 62.667.
        assertEquals(62.0 + 2.0 / 3.0, hum.mean!!, 1e-9)
        val state = stats[2]
        assertEquals(0, state.samples)
        assertEquals(1, state.blank)        // the missing last cell
        // The cells "ok", "NaN" and "ERR" are all counted as invalid.
        assertEquals(3, state.invalid)
        assertNull(state.mean)
    }

    @Test
    fun numberRules() {
        // Quotes and surrounding spaces are stripped, and an exponent is accepted.
        assertEquals(-1.5e3, DataFileStats.number(" '-1.5e3' ")!!, 1e-9)
        assertEquals(12.0, DataFileStats.number("12mV")!!, 1e-9)
        assertNull(DataFileStats.number("NaN"))
        assertNull(DataFileStats.number("Inf"))
        // Words and a lone dash count as broken, while an empty cell or a number does not.
        assertTrue(DataFileStats.looksBroken("open"))
        assertTrue(DataFileStats.looksBroken("-"))
        assertFalse(DataFileStats.looksBroken(""))
        assertFalse(DataFileStats.looksBroken("3.5"))
    }

    @Test
    fun fileWithoutMetaOrHeaderGetsPlaceholderNames() {
        val file = CsvDataFile.read(StringReader("2026-05-01 10:00:00,1,5\n"), "x.csv")
        assertEquals(listOf("列 1", "列 2", "列 3"), file.names)
        assertTrue(file.notes.any { it.contains("缺少首行元信息") })
    }
}
