/*
 * Callable that sets the shared policyOpen state to true when invoked.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class PolicyOpenAction(
    private val policyOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        policyOpen.value = true
    }
}
