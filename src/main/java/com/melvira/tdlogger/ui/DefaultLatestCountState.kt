/*
 * Each call yields a new Compose string state starting at "100".
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DefaultLatestCountState : () -> MutableState<String> by { mutableStateOf("100") }
