/*
 * Reads name and description at call time, trims both (so "  Ridge " becomes "Ridge"), and passes
 * them to onConfirm with the lat, lon and alt fixed at construction, which may be null.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.MutableState

internal class StationDialogConfirmAction(private val onConfirm: (String, String, Double?, Double?, Double?) -> Unit, private val lat: Double?, private val lon: Double?, private val alt: Double?, private val name: MutableState<String>, private val description: MutableState<String>) : () -> Unit { override fun invoke() { onConfirm(name.value.trim(), description.value.trim(), lat, lon, alt) } }
