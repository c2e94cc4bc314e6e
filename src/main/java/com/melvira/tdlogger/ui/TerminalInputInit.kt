/*
 * Supplies a new Compose mutable state holding an empty TextFieldValue on every invocation, so
 * callers never share one.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue

internal object TerminalInputInit : () -> MutableState<TextFieldValue> {
    override fun invoke(): MutableState<TextFieldValue> = mutableStateOf(TextFieldValue(""))
}
