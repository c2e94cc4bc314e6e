/*
 * Returns the stored fraction clamped into 0..1, so 1.4 gives 1.
 */
package com.melvira.tdlogger.ui

internal class ClampedFraction(private val fraction: Float) : () -> Float {
    override fun invoke(): Float = fraction.coerceIn(0f, 1f)
}
