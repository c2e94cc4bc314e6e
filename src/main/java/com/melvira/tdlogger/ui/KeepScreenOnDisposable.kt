/*
 * Clears the keep-screen-on window flag when the Compose effect that set it is disposed.
 */
package com.melvira.tdlogger.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffect 的 onDispose 块：清除 FLAG_KEEP_SCREEN_ON。 */
internal class KeepScreenOnDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or window turns this into a no-op through the safe calls.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
