/*
 * Stores only the digits of the typed text in the from-record state, so "12a3" becomes "123".
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class FromRecordFilter(private val fromRecord: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        fromRecord.value = text.filter(Char::isDigit)
    }
}
