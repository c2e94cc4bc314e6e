/*
 * Handles each editor edit by storing the full TextFieldValue, which keeps cursor and selection,
 * and then copying its plain text into the String state.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class FieldChangeHandler(
    private val field: MutableState<TextFieldValue>,
    private val text: MutableState<String>,
) : (TextFieldValue) -> Unit {
    override fun invoke(it: TextFieldValue) {
        field.value = it
        text.value = it.text
    }

}
