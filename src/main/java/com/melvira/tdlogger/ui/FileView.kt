/*
 * Carries a file's name, text, bytes, total and program flag.
 */
package com.melvira.tdlogger.ui

internal data class FileView(val name: String, val text: String, val bytes: Int, val total: Long, val isProgram: Boolean)
