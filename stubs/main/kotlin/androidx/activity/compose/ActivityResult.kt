package androidx.activity.compose

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/** Stand-in for androidx.activity.compose (an AAR on Google's Maven, not reachable here): launches through Activity.startActivityForResult; ComponentActivity routes the result back. */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    val contract: ActivityResultContract<I, O>,
    private val requestCode: Int,
) : ActivityResultLauncher<I>() {
    override fun launch(input: I) {
        @Suppress("DEPRECATION")
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }
    /**
     * Does nothing in this stub, unlike androidx, whose unregister throws
     * UnsupportedOperationException.
     */
    override fun unregister() {}
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val current = rememberUpdatedState(onResult)
    // The result callback registered here is never removed, unlike androidx, which unregisters it
    // when the composable leaves.
    val launcher = remember(contract) {
        val code = activity.nextRequestCode()
        ManagedActivityResultLauncher(activity, contract, code).also {
            activity.registerResultCallback(code) { resultCode: Int, data: Intent? ->
                current.value(contract.parseResult(resultCode, data))
            }
        }
    }
    return launcher
}

/** Stand-in for androidx.activity.compose.BackHandler: ComponentActivity.onBackPressed calls it. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as? ComponentActivity ?: return
    val current = rememberUpdatedState(onBack)
    val on = rememberUpdatedState(enabled)
    DisposableEffect(activity) {
        val cb: () -> Boolean = { if (on.value) { current.value(); true } else false }
        activity.addBackCallback(cb)
        onDispose { activity.removeBackCallback(cb) }
    }
}
