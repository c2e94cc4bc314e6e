package androidx.activity.result

/** Stand-in for androidx.activity.result.ActivityResultLauncher (an AAR on Google's Maven, not reachable here). */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
    abstract fun unregister()
}
