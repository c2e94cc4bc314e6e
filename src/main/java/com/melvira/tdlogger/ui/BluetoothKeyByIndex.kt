/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.melvira.tdlogger.ui

internal class BluetoothKeyByIndex<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
