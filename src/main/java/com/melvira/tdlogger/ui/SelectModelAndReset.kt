/*
 * Callback for choosing model m that stores it, marks the model as touched and clears the
 * auto-filled flag.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class SelectModelAndReset(
    private val m: String,
    private val model: MutableState<String>,
    private val modelTouched: MutableState<Boolean>,
    private val modelAutoFilled: MutableState<Boolean>,
) :
    () -> Unit {
    override fun invoke() {
        model.value = m
        // Both flags are set on every call, even when m equals the current model.
        modelTouched.value = true
        modelAutoFilled.value = false
    }
}
