package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.android.asCoroutineDispatcher
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File

/**
 * Stand-in host for androidx.activity.compose.setContent (an AAR on Google's Maven, not reachable here).
 * Runs an activity's Compose content headlessly in a Compose Desktop ImageComposeScene
 * sized like the activity's display. Effects run on the Android main Looper (so Robolectric's
 * looper controls them); frames are produced on demand by render().
 */
class ComposeHost(val activity: ComponentActivity, content: @Composable () -> Unit) : AutoCloseable {
    val width: Int
    val height: Int
    val scene: ImageComposeScene

    init {
        val dm = activity.resources.displayMetrics
        width = dm.widthPixels.coerceAtLeast(1)
        height = dm.heightPixels.coerceAtLeast(1)
        val density = Density(dm.density, activity.resources.configuration.fontScale)
        scene = ImageComposeScene(
            width, height, density,
            coroutineContext = Handler(Looper.getMainLooper()).asCoroutineDispatcher("compose-host"),
        ) {
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalLifecycleOwner provides activity,
            ) { content() }
        }
        scene.render(SystemClock.uptimeMillis() * 1_000_000L) // first layout + draw, without touching the Looper
    }

    /**
     * Let [advanceMillis] pass on the main Looper's clock (Robolectric: runs due messages, effects and
     * delay()s), then draw one frame stamped with SystemClock.uptimeMillis(): recomposition, layout, draw.
     */
    fun render(advanceMillis: Long = 16): Image {
        advanceClock(advanceMillis)
        val img = scene.render(SystemClock.uptimeMillis() * 1_000_000L)
        advanceClock(0)
        frame?.close() // a frame's pixels live off the Java heap until closed; only the newest is kept
        frame = img
        return img
    }

    private var frame: Image? = null

    /** Run frames every [frameMillis] for [millis] (animations, delays), e.g. advance(500). */
    fun advance(millis: Long, frameMillis: Long = 16): Image {
        var left = millis
        var img = render(0)
        while (left > 0) {
            val step = minOf(frameMillis, left)
            img = render(step)
            left -= step
        }
        return img
    }

    fun savePng(file: File): File {
        val data = render().encodeToData(EncodedImageFormat.PNG) ?: error("PNG encoding failed")
        file.parentFile?.mkdirs()
        file.writeBytes(data.bytes)
        return file
    }

    fun nodes(merged: Boolean = true): List<SemanticsNode> =
        scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = merged) }

    fun textOf(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text) ?: emptyList<AnnotatedString>()).joinToString(" ") { it.text } +
            (node.config.getOrNull(SemanticsProperties.EditableText)?.text ?: "")

    fun findText(text: String, substring: Boolean = false): SemanticsNode? = nodes().firstOrNull { n ->
        val t = textOf(n)
        if (substring) t.contains(text) else t == text ||
            (n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).any { it.text == text }
    }

    fun onText(text: String, substring: Boolean = false): SemanticsNode =
        findText(text, substring) ?: error("No node with text '$text'. Texts: " + nodes().map { textOf(it) }.filter { it.isNotEmpty() })

    /** A real pointer press + release at the node's centre (goes through hit testing like a finger). */
    fun click(node: SemanticsNode) {
        val c = node.boundsInRoot.center
        tap(c.x, c.y)
    }

    fun tap(x: Float, y: Float) {
        val p = Offset(x, y)
        scene.sendPointerEvent(PointerEventType.Press, p, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, p, type = PointerType.Touch)
        render()
    }

    /** Semantics-level click (what compose ui-test's performClick falls back to for a11y). */
    fun performOnClick(node: SemanticsNode): Boolean =
        node.config.getOrNull(SemanticsActions.OnClick)?.action?.invoke() ?: false

    fun setText(node: SemanticsNode, text: String): Boolean =
        node.config.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(text)) ?: false

    override fun close() = scene.close()

    companion object {
        @JvmStatic fun of(activity: ComponentActivity): ComposeHost? = activity.composeHost as? ComposeHost

        /**
         * How time passes on the main Looper. Under Robolectric (paused looper) it calls
         * ShadowLooper.idleMainLooper(ms, MILLISECONDS) found by reflection; tests may replace it.
         */
        /** When set, setContent hands the (LocalContext-wrapped) content here instead of a ComposeHost. */
        @JvmStatic var contentSink: ((ComponentActivity, @Composable () -> Unit) -> Unit)? = null

        @JvmStatic var advanceClock: (Long) -> Unit = robolectricIdler()

        private fun robolectricIdler(): (Long) -> Unit = try {
            val c = Class.forName("org.robolectric.shadows.ShadowLooper")
            val m = c.getMethod("idleMainLooper", Long::class.javaPrimitiveType, java.util.concurrent.TimeUnit::class.java)
            val f: (Long) -> Unit = { ms -> m.invoke(null, ms, java.util.concurrent.TimeUnit.MILLISECONDS) }
            f
        } catch (e: Throwable) {
            { _ -> }
        }
    }
}

/**
 * Stand-in for androidx.activity.compose.setContent. By default the content runs in a ComposeHost
 * (ImageComposeScene); a test may set ComposeHost.contentSink to take it instead, e.g. into
 * Compose ui-test's runComposeUiTest { setContent(it) }.
 */
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    val activity = this
    val sink = ComposeHost.contentSink
    if (sink != null) {
        sink(activity) {
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalLifecycleOwner provides activity,
            ) { content() }
        }
        return
    }
    (composeHost as? ComposeHost)?.close()
    composeHost = ComposeHost(this, content)
}
