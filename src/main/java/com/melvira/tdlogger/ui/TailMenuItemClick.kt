/*
 * Builds a click handler that passes on the value, then closes the menu.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

fun tailMenuItemClick(onChange: (Int) -> Unit, value: Int, menu: MutableState<Boolean>) = {
    onChange(value)
    menu.value = false
}
