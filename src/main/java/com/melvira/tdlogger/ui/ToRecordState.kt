/*
 * Each call makes a new Compose string state that starts empty.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val ToRecordState: () -> MutableState<String> = { mutableStateOf("") }
