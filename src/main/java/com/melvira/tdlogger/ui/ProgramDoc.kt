/*
 * Holds one program document's title, text, last-saved text, device name, URI and location as
 * Compose mutable states, each exposed both as a raw state object and as a delegated property that
 * reads and writes that same state.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Observable editing state of one program document. */
class ProgramDoc(title: String = "") {
    val titleState: MutableState<String> = mutableStateOf(title)
    val textState: MutableState<String> = mutableStateOf("")
    val savedTextState: MutableState<String> = mutableStateOf("")
    val deviceNameState: MutableState<String> = mutableStateOf("")
    val uriState: MutableState<String?> = mutableStateOf(null)
    val locationState: MutableState<String> = mutableStateOf("")

    var title: String by titleState
    var text: String by textState
    var savedText: String by savedTextState
    var deviceName: String by deviceNameState
    var uri: String? by uriState
    var location: String by locationState
    /**
     * Derived rather than stored: true whenever text differs from savedText, so assigning
     * savedText = text after a save clears it.
     */
    val dirty: Boolean get() = text != savedText
}
