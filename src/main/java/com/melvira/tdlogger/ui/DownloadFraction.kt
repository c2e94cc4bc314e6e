/*
 * Computes received divided by total, clamped to 0–1, e.g. 50/200 gives 0.25.
 */
package com.melvira.tdlogger.ui

internal class DownloadFraction(private val received: Long, private val total: Long) :
    () -> Float {
    override fun invoke() = (received.toFloat() / total).coerceIn(0f, 1f)
}
