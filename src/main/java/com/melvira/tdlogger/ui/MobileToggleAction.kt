/*
 * Click handler for the mobile section. Each call inverts the shared expanded flag, so two calls
 * restore it.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class MobileToggleAction(
    private val mobileExpandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        mobileExpandedState.value = !mobileExpandedState.value
    }
}
