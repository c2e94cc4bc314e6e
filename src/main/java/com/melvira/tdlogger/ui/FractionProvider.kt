/*
 * Wraps a fraction in a lambda that always returns it.
 */
package com.melvira.tdlogger.ui

internal fun FractionProvider(fraction: Float): () -> Float = { fraction }
