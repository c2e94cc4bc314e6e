package com.melvira.tdlogger.ui

import com.melvira.tdlogger.AppContainer

/** 通过 [container] 的 client 调 [com.melvira.tdlogger.core.CollectorClient.readStatus] 读取状态。 */
suspend fun readFirmwareStatus(container: AppContainer): Map<String, String> = container.client.readStatus()
