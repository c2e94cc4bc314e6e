/*
 * Forwards each invocation unchanged to onToggle and keeps no state of its own.
 */
package com.melvira.tdlogger.ui

internal class StationCardToggleAction(private val onToggle: () -> Unit) : () -> Unit { override fun invoke() = onToggle() }
