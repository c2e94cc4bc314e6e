/*
 * Names where firmware comes from: the server or a local source.
 */
package com.melvira.tdlogger.ui

internal enum class FirmwareSource { SERVER, LOCAL }
