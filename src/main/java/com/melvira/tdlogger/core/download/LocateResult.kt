/*
 * Holds a record number with its uncertainty and whether locating converged.
 */
package com.melvira.tdlogger.core.download

data class LocateResult(
    val record: Int,
    val uncertainty: Int,
    val converged: Boolean,
)
