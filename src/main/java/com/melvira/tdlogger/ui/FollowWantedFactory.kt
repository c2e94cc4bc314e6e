/*
 * Creates the follow-wanted flag as new Compose state on each call, starting on.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// 自动跟读意向，初始为开启。
internal object FollowWantedFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(true)
}
