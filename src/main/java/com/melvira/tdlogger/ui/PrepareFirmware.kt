package com.melvira.tdlogger.ui

import com.melvira.tdlogger.core.firmware.FirmwareCrypto

/** 在协程中调用 [FirmwareCrypto.prepare] 准备固件数据 */
internal suspend fun prepareFirmware(raw: ByteArray): FirmwareCrypto.Prepared =
    FirmwareCrypto.prepare(raw)
