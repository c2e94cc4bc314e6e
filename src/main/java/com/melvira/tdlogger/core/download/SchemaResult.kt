package com.melvira.tdlogger.core.download

/** Result of reading a table schema: the schema, or the reason it failed. */
sealed interface SchemaResult {
    /**
     * Callers branch on Ok or Fail; Fail carries the reason text.
     */
    data class Ok(val schema: TableSchema) : SchemaResult
    data class Fail(val reason: String) : SchemaResult
}
