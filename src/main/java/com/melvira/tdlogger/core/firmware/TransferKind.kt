package com.melvira.tdlogger.core.firmware

/** Исход передачи. */
internal enum class TransferKind { CLEAN, ANOMALY, CANCELLED }
