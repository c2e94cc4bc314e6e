package com.melvira.tdlogger.core.firmware

/** Итог очередного шага. [sawReset] — была ли замечена перезагрузка устройства. */
internal class StepResult(
    val ok: Boolean,
    val message: String = "",
    val sawReset: Boolean = false,
)
