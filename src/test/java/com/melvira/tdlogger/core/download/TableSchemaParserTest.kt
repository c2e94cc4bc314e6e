/*
 * Checks that TableSchemaParser.build drops the record-header types from the field types and keeps
 * the first data field even when it is a Long.
 */
package com.melvira.tdlogger.core.download

import org.junit.Assert.assertEquals
import org.junit.Test

class TableSchemaParserTest {
    @Test
    fun recordHeaderTypesAreSkippedButALongFirstVariableStays() {
        val res = TableSchemaParser.build(
            "Event", listOf("TIMESTAMP", "RECORD", "Count", "AirT(AirT_Avg degC)"),
            listOf("CRC16", "MSec", "Sec", "Long", "Long", "FP4"), 0, false,
        )
        val schema = (res as SchemaResult.Ok).schema
        // CRC16, MSec, Sec and the first Long are the header; the second Long (Count) and FP4
        // stay, giving 12 + 4 + 4 = 20 bytes.
        assertEquals(listOf("Long", "FP4"), schema.fieldTypes)
        assertEquals(12 + 4 + 4, schema.recordLength)
    }
}
