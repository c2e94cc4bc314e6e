package com.melvira.tdlogger.core.download

internal fun locatePeriodWarningLogger(
    engine: DownloadEngine,
    plan: DownloadEngine.Plan
): (String) -> Unit {
    // Every warning is logged at WARN, prefixed with its table name.
    val func: (String) -> Unit = { message ->
        engine.onLog(DownloadLogLevel.WARN, "表 ${plan.table}：$message")
    }
    return func
}
