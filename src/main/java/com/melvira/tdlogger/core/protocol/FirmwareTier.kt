package com.melvira.tdlogger.core.protocol

/**
 * 固件世代，由编译日期决定（见 [FirmwareCaps.tierOf]）。
 */
enum class FirmwareTier {
    /** 旧协议（< [FirmwareCaps.RAW_RECORD_SINCE]）。 */
    LEGACY,

    /** 起 RAW 记录（≥ [FirmwareCaps.RAW_RECORD_SINCE]，< [FirmwareCaps.RAW_LOCAL_TIMESTAMP_SINCE]）。 */
    RAW_UNIX,

    /** 时间戳改为本地时间（≥ [FirmwareCaps.RAW_LOCAL_TIMESTAMP_SINCE]）。 */
    RAW_LOCAL,
}
