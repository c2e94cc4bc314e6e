/*
 * Keeps the Data tab's state in Compose state holders, so values last for as long as this instance
 * is kept, and any composable that reads a value is recomposed when that value is written. The
 * fields cover table browsing, a public-variable view, and further lists, a counter and a note for
 * public variables.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import com.melvira.tdlogger.core.CollectorClient

/**
 * Session memory of the Data tab.
 */
class DataTabMemory {
    val tables = mutableStateOf<List<String>>(emptyList())
    val selected = mutableStateOf<String?>(null)
    val table = mutableStateOf<CollectorClient.RecordTable?>(null)
    val updatedAt = mutableStateOf<String?>(null)
    val message = mutableStateOf("")
    val messageOk = mutableStateOf(true)
    /**
     * Int fields use mutableIntStateOf, which holds a primitive Int without boxing it.
     */
    val layout = mutableIntStateOf(DataCount.LAYOUT_LATEST)
    val quantity = mutableIntStateOf(DataCount.DEFAULT_TABLE_ROWS)
    val auto = mutableStateOf(true)
    val intervalSec = mutableIntStateOf(5)
    val mode = mutableIntStateOf(DataCount.MODE_REALTIME)

    val publicView = mutableIntStateOf(PublicView.LIST)
    val publicVars = mutableStateOf<List<CollectorClient.PublicVar>>(emptyList())
    val publicUpdatedAt = mutableStateOf<String?>(null)

    val publicNames = mutableStateOf<List<String>>(emptyList())
    val publicRows = mutableStateOf<List<List<String>>>(emptyList())
    val publicTimes = mutableStateOf<List<Long>>(emptyList())
    val publicSeq = mutableIntStateOf(0)
    val publicNote = mutableStateOf<String?>(null)
    val trendVars = mutableStateOf<List<String>>(emptyList())
    val trendWindowMin = mutableIntStateOf(0)
}
