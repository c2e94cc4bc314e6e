package com.melvira.tdlogger.ui

/**
 * Accepts any text and discards it, so the caller's state stays unchanged.
 */
internal object IgnoreText : (String) -> Unit {
    override fun invoke(text: String) = Unit
}
