/*
 * Each invocation returns a new Compose string state that starts empty.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DefaultEndTimeState : () -> MutableState<String> by { mutableStateOf("") }
