/*
 * Zero-argument function object that always returns false, whatever the state.
 */
package com.melvira.tdlogger.core.download

internal object FalseProvider : () -> Boolean {
    override fun invoke(): Boolean = false
}
