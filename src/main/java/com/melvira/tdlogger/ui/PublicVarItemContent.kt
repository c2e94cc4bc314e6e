/*
 * Renders one row of a lazy list of public variables: Content looks up the item at the given
 * index, draws it with PublicRow, and hands PublicRow a PublicVarEditPick callback bound to that
 * item, the shared coroutineScope and the editing state.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvira.tdlogger.AppContainer
import com.melvira.tdlogger.core.CollectorClient
import com.melvira.tdlogger.core.protocol.PublicField
import kotlinx.coroutines.CoroutineScope

class PublicVarItemContent(
    private val items: List<CollectorClient.PublicVar>,
    private val coroutineScope: CoroutineScope,
    private val container: AppContainer,
    private val realFields: MutableState<List<PublicField.Parsed>>,
    private val editing: MutableState<CollectorClient.PublicVar?>,
) {
    @Composable
    fun Content(lazyItemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val item = items[index]
        PublicRow(item, PublicVarEditPick(
            coroutineScope,
            item,
            container,
            realFields,
            editing
        ))
        // The divider uses the theme outline colour at 0.18 alpha, which keeps it faint between
        // rows.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outline.copy(0.18f)
        )
    }
}
