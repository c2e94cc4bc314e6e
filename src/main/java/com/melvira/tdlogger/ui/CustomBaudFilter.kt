package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

/** Keeps only the digits of the input, at most seven of them. */
internal class CustomBaudFilter(private val customBaud: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // Seven digits still fit 3000000 and keep toIntOrNull from overflowing.
        customBaud.value = value.filter { it.isDigit() }.take(7)
    }
}
