package com.melvira.tdlogger.core.bt

import com.melvira.tdlogger.core.firmware.FirmwareModels

/** 扫描/配对发现的设备 */
data class BtDevice(
    val name: String,
    val address: String,
    val rssi: Int? = null,
    val bonded: Boolean = false,
    val le: Boolean = false,
) {
    /**
     * isCollector matches against this title, not the raw name.
     */
    val title: String get() = if (name.isBlank()) "(未命名设备)" else name

    /** 是否疑似收录仪：名称以已知型号前缀开头 */
    fun isCollector(): Boolean = FirmwareModels.KNOWN.any { title.trimStart().startsWith(it, ignoreCase = true) }

    /** RSSI 不为空 ⇒ 当次扫描落在射程内 */
    val online: Boolean get() = rssi != null
}
