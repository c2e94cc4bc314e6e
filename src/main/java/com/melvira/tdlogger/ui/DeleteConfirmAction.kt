/*
 * Marks one file as the pending deletion by writing it into the shared pendingDelete state when
 * invoked.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.core.CollectorClient

internal class DeleteConfirmAction(
    private val file: CollectorClient.FileInfo,
    private val pendingDelete: MutableState<CollectorClient.FileInfo?>,
) : () -> Unit {
    override fun invoke() { pendingDelete.value = file }
}
