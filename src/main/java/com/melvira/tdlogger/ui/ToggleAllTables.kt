/*
 * Select-all toggle that works on two shared Compose lists.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleAllTables(private val selected: SnapshotStateList<String>, private val tables: SnapshotStateList<String>) : () -> Unit {
    override fun invoke() {
        // This compares only the sizes. Equal sizes deselect everything; otherwise the selection
        // is replaced by every table name.
        if (selected.size == tables.size) {
            selected.clear()
        } else {
            selected.clear()
            selected.addAll(tables)
        }
    }
}
