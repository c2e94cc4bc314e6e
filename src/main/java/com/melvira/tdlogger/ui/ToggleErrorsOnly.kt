/*
 * Inverts errorsOnly, so each call switches it between true and false.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal fun toggleErrorsOnly(errorsOnly: MutableState<Boolean>){ errorsOnly.value = !errorsOnly.value }
