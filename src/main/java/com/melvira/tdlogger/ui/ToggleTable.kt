/*
 * No-argument handler that hands its table name and the selection list to toggle.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleTable(private val name: String, private val selected: SnapshotStateList<String>) : () -> Unit {
    override fun invoke() = toggle(selected, name)
}
