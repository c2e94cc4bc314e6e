/*
 * Only asks for confirmation by raising a flag; it deletes nothing itself.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class ConfirmWipeDownloadsAction(private val confirmWipeDownloads: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmWipeDownloads.value = true
    }
}
