/*
 * Holds the four counts from one config import and formats them into a single user-facing sentence
 * through text.
 */
package com.melvira.tdlogger.data

/** 导入配置的结果计数；[text] 是给用户看的一句话。 */
data class ImportSummary(
    val stationsCreated: Int,
    val stationsUpdated: Int,
    val devicesAdded: Int,
    val devicesMerged: Int,
) {
    val text: String
        get() = "已导入：新建站点 $stationsCreated 个，更新站点 $stationsUpdated 个；新增设备 $devicesAdded 台，合并设备 $devicesMerged 台"
}
