package com.melvira.tdlogger.host

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.ComposeHost
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.scene.ComposeScenePointer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.melvira.tdlogger.MainActivity
import java.io.File
import kotlin.math.abs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowInstrumentation

/**
 * Stand-in for the phone (host part, runs under Robolectric): starts MainActivity as the launcher does, then reads
 * commands from standard input, one a line, and after each prints the texts on screen and writes
 * `target/phone/screen.png`; what the app hands to the system (installer, share sheet, browser, pickers) is printed as
 * `> started ACTION type data`; the services it starts run as the system runs them. It is the screen and the user's finger,
 * nothing more:
 *
 *     tap TEXT          tap the node whose text or content description holds TEXT (TEXT@N: its N-th exact match);
 *                       a label beside a checkbox or switch taps the toggle
 *     tap X,Y           tap the screen at pixel X,Y (as in screen.png)
 *     drag X,Y X2,Y2    one finger pressed at X,Y, moved to X2,Y2, lifted
 *     pinch X,Y SCALE   two fingers 100 px either side of X,Y spread (SCALE > 1) or pinched to SCALE times that
 *     type LABEL=TEXT   put TEXT into the text field whose label or text holds LABEL (one labelled exactly LABEL first)
 *     scroll TEXT       swipe the screen's list up until a node with TEXT shows
 *     back              the system back key
 *     scroll PX         swipe the largest vertical list by PX pixels (default 1000; negative: back up)
 *     wait MS           let MS milliseconds pass (real time and the main Looper's clock)
 *     shot NAME         write target/phone/NAME.png
 *     pick PATH         answer the open document/folder/file picker with the file or folder PATH
 *     allow | deny      answer the permission prompt (the USB one first, when open; or the 「install unknown apps」
 *                       settings page, then come back)
 *     quit
 *
 * Run it with the README's start command, `stubs/host/phone` (JUnitCore on the test class path, so Robolectric hosts it).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PhoneLauncher {
    private val out = File(System.getProperty("phone.out") ?: "target/phone")

    @Test
    fun run() {
        val phone = Phone.start()
        phone.show(out)
        // FileDescriptor.in: the real standard input, whatever the test host did to System.in
        val input = java.io.FileInputStream(java.io.FileDescriptor.`in`).bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == "quit") break
            val said = runCatching { phone.command(line, out) }.getOrElse { "! ${it.message ?: it.javaClass.simpleName}" }
            if (said.isNotEmpty()) println(said)
            if (phone.activity.isFinishing) { println("> the app closed"); break }
            phone.show(out)
        }
        phone.close()
    }
}

/** The phone's screen and finger over one started MainActivity; the launcher and the tests drive it. */
class Phone private constructor(val activity: MainActivity, val host: ComposeHost) {

    /** Runs one launcher command; returns a line to print (empty when there is nothing to say). */
    fun command(line: String, out: File): String {
        val verb = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        when (verb) {
            "tap" -> if (POINT.matches(arg)) point(arg).let { host.tap(it.x, it.y); settle() } else tap(arg)
            "drag" -> arg.split(' ').let { gesture(listOf(point(it[0]) to point(it[1]))) }
            "pinch" -> point(arg.substringBefore(' ')).let { c ->
                val s = arg.substringAfter(' ').toFloat()
                gesture(listOf(c - Offset(100f, 0f) to c - Offset(100f * s, 0f), c + Offset(100f, 0f) to c + Offset(100f * s, 0f)))
            }
            "type" -> type(arg.substringBefore('='), arg.substringAfter('=', ""))
            "back" -> back()
            "scroll" -> arg.toFloatOrNull()?.let { scroll(it) } ?: scrollTo(arg)
            "wait" -> pause(arg.toLong())
            "shot" -> return "shot " + host.savePng(File(out, "$arg.png")).path
            "pick" -> pick(File(arg))
            "allow" -> answerPermissions(true)
            "deny" -> answerPermissions(false)
            else -> return "? unknown command: $line"
        }
        return generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed()
            .joinToString("\n") { "> started ${it.action} ${it.type ?: ""} ${it.data ?: ""}".trimEnd() }
    }

    /**
     * The nodes on screen. A lazy list keeps items that left it attached, unplaced with their old bounds, or placed
     * but clipped away to empty bounds: a tap at either lands elsewhere. The texts read also the placed ones clipped away.
     */
    private fun nodes() = host.nodes().filter { it.layoutInfo.isPlaced && !it.boundsInRoot.isEmpty }

    fun texts(): List<String> = host.nodes().filter { it.layoutInfo.isPlaced }.mapNotNull { n ->
        val t = host.textOf(n).trim()
        val d = n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.trim().orEmpty()
        listOf(t, d).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }
    }.distinct()

    fun show(out: File) {
        settle()
        println("-- screen --")
        texts().forEach { println("| $it") }
        host.savePng(File(out, "screen.png"))
    }

    /** Finds the node whose text or content description holds [text]; an exact match wins. `TEXT@N`: the N-th exact match. */
    fun find(text: String): SemanticsNode {
        val nodes = nodes()
        fun labels(n: SemanticsNode) = listOf(host.textOf(n)) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
        Regex("(.+)@(\\d+)").matchEntire(text)?.let { m ->
            nodes.filter { n -> labels(n).any { it.trim() == m.groupValues[1] } }.getOrNull(m.groupValues[2].toInt() - 1)?.let { return it }
        }
        return nodes.lastOrNull { n -> labels(n).any { it.trim() == text } }
            ?: nodes.lastOrNull { n -> labels(n).any { it.contains(text) } }
            ?: error("no node with text '$text'")
    }

    fun tap(text: String) {
        host.click(find(text).let(::toggleOf))
        settle()
    }

    /** A label that takes no tap itself names the checkbox or switch nearest it on its line, as a user reads them. */
    private fun toggleOf(label: SemanticsNode): SemanticsNode {
        if (label.config.contains(SemanticsActions.OnClick)) return label
        val b = label.boundsInRoot
        return nodes().filter { n ->
            n.config.contains(SemanticsProperties.ToggleableState) && host.textOf(n).isEmpty() && n.boundsInRoot.center.y in b.top..b.bottom
        }.minByOrNull { n -> minOf(abs(n.boundsInRoot.right - b.left), abs(n.boundsInRoot.left - b.right)) } ?: label
    }

    fun type(label: String, text: String) {
        val fields = nodes().filter { n ->
            n.config.contains(SemanticsActions.SetText) &&
                (host.textOf(n).contains(label) ||
                    (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()).any { it.contains(label) })
        }
        // a field labelled exactly LABEL wins (密码 over 设备密码)
        val field = fields.lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.trim() == label } }
            ?: fields.lastOrNull() ?: error("no text field labelled '$label'")
        check(host.setText(field, text)) { "the field '$label' took no text" }
        settle()
    }

    /** The largest vertical list on screen. */
    fun list(): SemanticsNode? = nodes()
        .filter { it.config.contains(SemanticsProperties.VerticalScrollAxisRange) && it.config.contains(SemanticsActions.ScrollBy) }
        .maxByOrNull { it.boundsInRoot.height }

    /** Swipes the largest vertical list by [dy] pixels and lets it come to rest (a tap while it moves only stops it). */
    fun scroll(dy: Float) {
        val list = list() ?: error("nothing to scroll")
        list.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
        var at = -1f
        repeat(20) {
            settle()
            val now = list()?.config?.get(SemanticsProperties.VerticalScrollAxisRange)?.value?.invoke() ?: return
            if (now == at) return
            at = now
        }
    }

    /** Swipes the top screen's list (half a screen at a time) until a node with [text] rests on the screen. */
    fun scrollTo(text: String) {
        // items composed beyond the list's edge have empty bounds; a list still moving takes the next tap as a stop
        fun onScreen() = runCatching { find(text).boundsInRoot }.getOrNull()
            ?.takeIf { !it.isEmpty && it.center.y in 0f..host.height.toFloat() }
        repeat(30) {
            val at = onScreen()
            if (at != null) { settle(); if (onScreen() == at) return } else {
                val list = nodes().lastOrNull { it.config.contains(SemanticsActions.ScrollBy) && it.boundsInRoot.height > host.height / 3 }
                    ?: error("nothing on screen scrolls")
                list.config[SemanticsActions.ScrollBy].action?.invoke(0f, host.height / 2f)
                settle()
            }
        }
        error("'$text' did not come to rest on the screen")
    }

    private fun point(s: String) = s.split(',').let { Offset(it[0].trim().toFloat(), it[1].trim().toFloat()) }

    /** Fingers pressed at each path's start, moved together in ten steps to its end, then lifted. */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun gesture(paths: List<Pair<Offset, Offset>>) {
        fun at(f: Float, down: Boolean = true) =
            paths.mapIndexed { i, (a, b) -> ComposeScenePointer(PointerId(i.toLong()), a + (b - a) * f, down, PointerType.Touch) }
        host.scene.sendPointerEvent(PointerEventType.Press, at(0f))
        for (k in 1..10) { host.scene.sendPointerEvent(PointerEventType.Move, at(k / 10f)); host.render() }
        host.scene.sendPointerEvent(PointerEventType.Release, at(1f, down = false))
        settle()
    }

    @Suppress("DEPRECATION")
    fun back() {
        activity.onBackPressed()
        settle()
    }

    /** Lets [ms] pass in real time (links, servers) and on the main Looper's clock (delays, animations). */
    fun pause(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(50L, left)
            Thread.sleep(step)
            host.render(step)
            runServices()
            left -= step
        }
    }

    /** The system's part for services: those the app starts are created and handed the start, those it stops are destroyed. */
    private val services = HashMap<String, ServiceController<Service>>()

    private fun runServices() {
        val app = shadowOf(activity.application)
        generateSequence { app.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(name) { Robolectric.buildService(activity.classLoader.loadClass(name) as Class<Service>, intent).create() }
                .startCommand(0, 1)
        }
        generateSequence { app.nextStoppedService }.forEach { services.remove(it.component?.className)?.destroy() }
    }

    /** A few frames with real time between them, so work on other threads lands on screen. */
    fun settle() = pause(SETTLE_MS)

    /** Answers the latest picker the app opened: the chosen file (created when the app asks to create one) or folder. */
    fun pick(path: File) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no picker is open")
        val uri = when (started.intent.action) {
            Intent.ACTION_OPEN_DOCUMENT_TREE -> HostDocuments.treeUri(path)
            // a document the picker created or chose: named, sized and opened through the phone's document storage
            Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT -> HostDocuments.documentUri(path)
            else -> Uri.fromFile(path.absoluteFile)
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    fun answerPermissions(granted: Boolean) {
        if (HostUsb.answer(granted)) return settle()
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no permission prompt is open")
        if (started.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
            // the system's 「install unknown apps」 page for this app: answer it, then come back to the app
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(granted)
            ShadowInstrumentation.getInstrumentation().run { callActivityOnPause(activity); callActivityOnResume(activity) }
            return settle()
        }
        val asked = started.intent.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS)
            ?: emptyArray()
        if (granted) shadowOf(activity.application).grantPermissions(*asked) else shadowOf(activity.application).denyPermissions(*asked)
        val result = IntArray(asked.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(
            started.intent, Activity.RESULT_OK,
            Intent().putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, asked)
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, result),
        )
        settle()
    }

    fun close() {
        host.close()
    }

    companion object {
        private const val SETTLE_MS = 300L
        private val POINT = Regex("\\d+(\\.\\d+)?,\\d+(\\.\\d+)?")

        fun start(): Phone {
            HostDocuments.install()
            HostUsb.plugFromProperty()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val host = ComposeHost.of(activity) ?: error("setContent did not run")
            // phone.ble=NAME@HOST:PORT[,…]: BLE modules in range, each wired to a logger's debug TCP link (HostBle)
            System.getProperty("phone.ble")?.let { HostBle.advertise(activity, it) }
            return Phone(activity, host)
        }
    }
}
