/*
 * Returned from a Compose DisposableEffect so the registered lifecycle observer is detached when
 * the effect leaves composition or its keys change.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes a [LifecycleEventObserver] from its [LifecycleOwner] when disposed. */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
