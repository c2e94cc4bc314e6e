/*
 * Keeps the Device tab's state in Compose state holders that last while this instance is kept, and
 * writing a value recomposes the composables that read it.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.melvira.tdlogger.core.CollectorClient

/**
 * Session memory of the Device tab.
 */
class DeviceTabMemory {
    val statusMap = mutableStateOf<Map<String, String>>(emptyMap())
    val mobileMap = mutableStateOf<Map<String, String>>(emptyMap())
    val storage = mutableStateOf<CollectorClient.MemoryInfo?>(null)
    val btLines = mutableStateOf<List<String>>(emptyList())
    val btError = mutableStateOf<String?>(null)

    /**
     * The station name and coordinates are held as strings, and each starts empty.
     */
    val stationName = mutableStateOf("")
    val latitude = mutableStateOf("")
    val longitude = mutableStateOf("")
    val altitude = mutableStateOf("")

    val deviceTime = mutableStateOf("")
    val deviceTimeReadAt = mutableStateOf("")
    /**
     * Starts null, which keeps "no difference stored" apart from a stored difference of zero
     * seconds.
     */
    val deviceTimeDiffSec = mutableStateOf<Long?>(null)

    val message = mutableStateOf("")
    val messageOk = mutableStateOf(true)
    val loaded = mutableStateOf(false)
}
