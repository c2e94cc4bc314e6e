/*
 * Callback object that takes two Int values and ignores both of them.
 */
package com.melvira.tdlogger.core.download

internal object NoOpIntCallback : (Int, Int) -> Unit {
    override fun invoke(first: Int, second: Int) {
    }
}
