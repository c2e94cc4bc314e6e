/*
 * Decides whether a stored download watermark can still be resumed, returning null to go on or a
 * reason to show. The checks run in order: a missing or non-positive watermark, then a device
 * maximum record below it, then a different IMEI tail.
 */
package com.melvira.tdlogger.core.download

/**
 * 判断已记的下载水位还能不能续用。
 *
 * 水位只是上次的记录：设备上的表会重建、也可能换了设备，这两种情况下续下会下错数据。
 */
object WatermarkRules {

    /** null = 可以续；非空 = 水位失效的理由，原样给人看。 */
    fun staleReason(watermark: DownloadWatermark?, deviceMaxRecord: Int, prefix: String, imei: String?): String? {
        watermark ?: return null
        if (watermark.record <= 0) return null  // 没有有效水位，无需判断
        // 设备最大记录号 < 已下载水位 → 表被重建 / 换设备，水位失效
        if (deviceMaxRecord in 0 until watermark.record) {
            return "设备最大记录号 $deviceMaxRecord 小于已下载水位 ${watermark.record}（表被重建，或换了一台设备）"
        }
        // 上次归档文件（或当前前缀）里的 IMEI 尾号与这台不同 = 换了台设备
        val previousTail = DownloadNaming.imeiTailOfPrefix(watermark.file.orEmpty())
            .ifEmpty { DownloadNaming.imeiTailOfPrefix(prefix) }
        val currentTail = DownloadNaming.imeiTail(imei)
        // When either tail is empty no device comparison is made.
        if (previousTail.isNotEmpty() && currentTail.isNotEmpty() && previousTail != currentTail) {
            return "上次下载的是尾号 $previousTail 的设备，这台是 $currentTail"
        }
        return null
    }
}
