/*
 * Sets the shared AtomicBoolean when the Compose effect is disposed, so anything polling that flag
 * sees cancellation.
 */
package com.melvira.tdlogger.ui

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicBoolean

/** DisposableEffect 的 onDispose 块：设 cancelled 标志。 */
internal class CancelFlagDisposable(private val cancelled: AtomicBoolean) : DisposableEffectResult {
    override fun dispose() = cancelled.set(true)
}
