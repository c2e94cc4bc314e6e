/*
 * Removes non-digits from the typed text before storing it as the to-record value.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class ToRecordFilter(private val toRecord: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        toRecord.value = text.filter(Char::isDigit)
    }
}
