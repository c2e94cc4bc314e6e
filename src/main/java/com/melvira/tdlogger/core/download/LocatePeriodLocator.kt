package com.melvira.tdlogger.core.download

import com.melvira.tdlogger.core.protocol.FirmwareCaps

internal suspend fun locatePeriodLocator(
    engine: DownloadEngine,
    plan: DownloadEngine.Plan,
    schema: TableSchema,
    caps: FirmwareCaps,
    row: Int
): Long {
    // Reads the row's time text from the plan's table, then parses it as wall-clock time.
    val line = engine.readTimeText(plan.table, row, schema, caps)
    val locate = TimeLocator.parseWallClock(line)
    return locate
}
