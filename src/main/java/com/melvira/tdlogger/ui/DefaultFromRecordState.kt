/*
 * Each call builds a separate Compose string state, initially empty.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DefaultFromRecordState : () -> MutableState<String> by { mutableStateOf("") }
