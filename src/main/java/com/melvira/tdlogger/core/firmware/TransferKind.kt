package com.melvira.tdlogger.core.firmware

/** Outcome of a transfer. */
internal enum class TransferKind { CLEAN, ANOMALY, CANCELLED }
