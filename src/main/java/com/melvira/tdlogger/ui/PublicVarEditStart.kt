/*
 * Opens the editor for one public variable once ensureRealNames has run for the container and
 * realFields.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.core.protocol.PublicField

internal class PublicVarEditStart(
    private val item: CollectorClient.PublicVar,
    private val container: AppContainer,
    private val realFields: MutableState<List<PublicField.Parsed>>,
    private val editing: MutableState<CollectorClient.PublicVar?>,
) {
    suspend operator fun invoke() {
        ensureRealNames(container, realFields)
        // This runs only after ensureRealNames returns, so an exception there leaves editing
        // unchanged.
        editing.value = item
    }
}
