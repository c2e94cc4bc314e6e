/*
 * Wraps the catalog-pick callback as a class that holds the editor's shared states and forwards
 * each picked item to pickInstruction.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.melvira.tdlogger.core.dlbasic.DlbasicEngine

internal class ProgramTabPickItem(
    private val field: MutableState<TextFieldValue>,
    private val text: MutableState<String>,
    private val lastInsert: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String>,
) : (DlbasicEngine.CatalogItem) -> Unit {
    /**
     * The states are held as references, so any writes pickInstruction makes reach every
     * composable reading them.
     */
    override fun invoke(it: DlbasicEngine.CatalogItem) = pickInstruction(field, text, lastInsert, messageOk, message, it)
}
