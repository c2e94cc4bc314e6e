package com.melvira.tdlogger.ui

/**
 * A shared no-op callback. Being an object, one instance serves every use.
 */
private object EmptyAction : () -> Unit {
    override fun invoke() {}
}
