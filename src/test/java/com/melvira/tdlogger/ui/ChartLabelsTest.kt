/*
 * Checks the chart label helpers on fixed inputs: four cuts of one quoted record time, stamps
 * without a date, value text across magnitudes, and decimal digits per value.
 */
package com.melvira.tdlogger.ui

import org.junit.Assert.assertEquals
import org.junit.Test

/** The chart's axis and cursor labels: record times cut to what the axis needs, values to their magnitude. */
class ChartLabelsTest {
    @Test
    fun timeLabels() {
        val raw = "\"2026-12-16 08:05:09.250\""
        assertEquals("12-16 08:05", shortTime(raw))
        assertEquals("2026-12-16", dayOf(raw))
        assertEquals("08:05", timeOf(raw))
        assertEquals("08:05:09", clockOf(raw))
        assertEquals("8:05", shortTime("8:05:00"))
        assertEquals("", dayOf("8:05:00"))
        // Text that is no time stamp is still shortened, not rejected.
        assertEquals("record 17 of", shortTime("record 17 of the day"))
    }

    @Test
    fun valueLabels() {
        assertEquals(listOf("1.235e+04", "123", "12.3", "1.23", "0.123", "1.000e-04", "0.000"),
            listOf(12345.0, 123.4, 12.34, 1.234, 0.1234, 0.0001, 0.0).map(::fmt))
        assertEquals("", fmt(Double.NaN))
        // Each hundredfold drop in the value adds two digits here.
        assertEquals(listOf(0, 2, 4), listOf(250.0, 2.5, 0.025).map(::digitsFor))
    }
}
