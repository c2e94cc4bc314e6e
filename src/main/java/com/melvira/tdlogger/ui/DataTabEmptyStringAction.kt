/*
 * Callback that accepts a string and does nothing with it.
 */
package com.melvira.tdlogger.ui

internal object DataTabEmptyStringAction : (String) -> Unit {
    override fun invoke(s: String) {
    }
}
