/*
 * Holds the open documents, the selected index and the latest feedback in Compose state.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

/** 程序编辑页的会话状态，仅保存在内存中 */
class ProgramTabMemory {
    val docs = mutableStateOf(listOf(ProgramDoc()))
    val activeIndex = mutableIntStateOf(0)
    /** 操作反馈消息 */
    val message = mutableStateOf("")
    val messageOk = mutableStateOf(true)

    /**
     * An out-of-range index, such as 3 with one doc, yields a new ProgramDoc that is not added to
     * docs.
     */
    val active: ProgramDoc get() = docs.value.getOrElse(activeIndex.intValue) { ProgramDoc() }
}
