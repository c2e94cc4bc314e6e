/*
 * Keeps only the digit characters of the input for the latest-count state. Input with no digits
 * leaves the state empty.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class LatestCountFilter(private val latestCount: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        latestCount.value = text.filter(Char::isDigit)
    }
}
