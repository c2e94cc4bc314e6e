/*
 * Holds one discovered device, with collector status decided by a name prefix from
 * FirmwareModels.KNOWN, plus list helpers that rank devices and merge scan results by address.
 */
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
     * isCollector matches against this title, so a blank name is tested as the placeholder.
     */
    val title: String get() = if (name.isBlank()) "(未命名设备)" else name

    /** 是否疑似收录仪：名称以已知型号前缀开头 */
    fun isCollector(): Boolean = FirmwareModels.KNOWN.any { title.trimStart().startsWith(it, ignoreCase = true) }

    /** RSSI 不为空 ⇒ 当次扫描落在射程内 */
    val online: Boolean get() = rssi != null
}

/** 设备排序：疑似收录仪 > 首选地址匹配 > 已配对 > RSSI 降序 */
fun List<BtDevice>.orderedForPick(preferredAddress: String? = null): List<BtDevice> =
    sortedWith(
        compareBy<BtDevice> { if (it.isCollector()) 0 else 1 }
            .thenByDescending { it.address.equals(preferredAddress ?: "", ignoreCase = true) }
            .thenByDescending { it.bonded }
            .thenByDescending { it.rssi ?: Int.MIN_VALUE },
    )

/** 合并扫描结果：非收录仪不加入列表，按地址去重 */
fun MutableList<BtDevice>.mergeScanResult(found: BtDevice) {
    // Entries are matched by exact, case-sensitive address.
    val idx = indexOfFirst { it.address == found.address }
    if (!found.isCollector()) {
        // 非收录仪：仅当已存在且新结果无名时更新信息，保留原名称
        if (idx >= 0 && found.name.isBlank()) {
            val n = this[idx]
            // The new result supplies rssi and le, and bonded stays true if either side had it.
            this[idx] = found.copy(name = n.name, bonded = n.bonded || found.bonded)
        }
        return
    }
    if (idx >= 0) {
        val cur = this[idx]
        // For example, a stored bonded entry merged with a fresh unbonded scan stays bonded, keeps
        // its name if the new one is blank, and takes the new rssi.
        this[idx] = found.copy(name = found.name.ifBlank { cur.name }, bonded = cur.bonded || found.bonded)
    } else {
        add(found)
    }
}
