/*
 * Runs a rule kernel inside one hidden, process-wide WebView and turns its JavaScript results into
 * Kotlin data for lint, call-site lookup, help, catalog, palette and formatting. Each public call
 * builds a JavaScript call string and passes it through callOrNull to evaluate. evaluate switches
 * to the main thread, holds a mutex, creates the WebView on first use, waits for the page's ready
 * check, then resumes with the JSON text that evaluateJavascript hands back. The host, ready and
 * readySignal fields hold the lazy setup state. The failed flag makes later calls return null
 * without touching the WebView, and nothing in this object clears it. Catalog and palette results
 * are cached per model string.
 */
package com.melvira.tdlogger.core.dlbasic

import android.content.Context
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * dlbasic 规则内核门面：在隐藏的 [WebView] 中加载 assets/dlbasic/lint.html，
 * 通过 [WebView.evaluateJavascript] 调用 lint.html 暴露的 `window.__dl*` 函数，
 * 向上层反序列化返回结构化结果。
 *
 * 设计要点：
 * - **全局单例**：整个进程只保留一个内核 WebView。
 * - **与网络隔离**：[WebView.setBlockNetworkLoads] 关闭所有外部网络，且仅在首次需要时懒加载。
 * - **降级安全**：任何阶段失败（WebView 创建 / 加载 / eval 异常）都不会影响 App 其他功能，
 *   仅通过 [available] 标记提示调用方关闭智能特性。
 *
 * 入参/返回：
 * - `lint` → 诊断列表；
 * - `callAt` → 光标处的调用点信息，未命中返回 null；
 * - `help` → 给定指令名的命令帮助，未命中返回 null；
 * - `catalog` → 指令名录，供智能补全等场景使用；
 * - `palette` → 按分组组织的指令板数据（组名 + 每组 CatalogItem 列表）；
 * - `format` → 格式化后的文本；
 * - lint/callAt/help/format 出错时返回 null，catalog/palette 出错时返回空列表，由调用方决定降级行为。
 */
object DlbasicEngine {

    private const val TAG = "DlbasicEngine"

    /** 单条 lint 诊断。 */
    data class Diagnostic(
        val line: Int,
        val startColumn: Int,
        val endColumn: Int,
        val message: String,
        val severity: String,
    ) {
        /**
         * Only the exact string "error" counts; lint fills in "error" when the kernel omits
         * severity, so a diagnostic without a severity is an error.
         */
        val isError: Boolean get() = severity == "error"
    }

    /** 给定指令名下的命令帮助。 */
    data class HelpInfo(
        val name: String,
        val signature: String,
        val desc: String,
        /** 分类 id。 */
        val category: String,
        /** 适用设备。 */
        val devices: String,
        val params: List<CallParam>,
    )

    /** 调用点信息。 */
    data class CallSite(
        val name: String,
        val line: Int,
        val args: List<String>,
        val startColumn: Int,
        val endColumn: Int,
        val signature: String,
        val desc: String,
        val params: List<CallParam>,
    )

    /** 单个参数的定义。 */
    data class CallParam(
        val name: String,
        val desc: String,
        val values: List<String>,
    )

    /** 指令名录条目：用于智能补全等场景的条目信息。 */
    data class CatalogItem(
        val name: String,
        val signature: String,
        val category: String,
        val desc: String,
        val kind: String,
    )

    /** 指令板中的一个分组：组名 + 该组下的指令条目。 */
    data class PaletteGroup(
        val name: String,
        val items: List<CatalogItem>,
    )

    /**
     * 内核当前是否可用；默认 false，内核页面加载就绪后置为 true，调用失败时置回 false。
     * 上层据此启用 / 关闭智能功能。
     */
    @Volatile
    var available: Boolean = false
        /**
         * Set to true only inside the page-ready callback when the kernel reports itself ready.
         * Set to false by every failure path except format's kernel error.
         */
        private set

    /** 内核不可用时的人类可读原因，排错提示用。 */
    @Volatile
    var unavailableReason: String? = null
        private set

    /**
     * These three fields hold the lazy setup state. They are written inside evaluate's
     * main-thread, mutex-guarded block and by the WebView callbacks it installs.
     */
    private var host: WebView? = null
    private var ready = false
    private var readySignal: CompletableDeferred<Unit>? = null
    /**
     * Once true, callOrNull returns null at once, so every feature falls back to its empty or null
     * result for the rest of the process.
     */
    private val failed = AtomicBoolean(false)
    /**
     * Serialises evaluate, so the WebView is created and its ready wiring is installed only once,
     * even when several callers arrive together.
     */
    private val queue = Mutex()

    /** catalog/palette 结果缓存：键=模型（"" 表示默认），只缓存非空结果。 */
    private val catalogCache = HashMap<String, List<CatalogItem>>()
    /**
     * Only non-empty lists are stored, so an empty result from an unavailable kernel is fetched
     * again on the next call.
     */
    private val paletteCache = HashMap<String, List<PaletteGroup>>()

    /**
     * 预热内核：尝试创建 WebView 并加载 lint.html。
     * 除取消外，任何阶段失败都会被吞掉并把 [available] 置 false，不抛出异常到调用方。
     */
    suspend fun warmUp(context: Context) {
        // Once ready, warm-up has nothing left to do; the flag is set only by the page-ready
        // callback.
        if (ready) return
        try {
            // 执行一条最小表达式来完成整链路初始化。
            evaluate(context, "1")
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch, so a cancelled warm-up does not
            // mark the kernel as failed.
            throw e
        } catch (t: Throwable) {
            failed.set(true)
            available = false
            unavailableReason = t.message ?: t.javaClass.simpleName
            Log.w(TAG, "内核不可用：$unavailableReason")
        }
    }

    /** 运行 lint 并返回诊断列表；引擎不可用 / 异常时返回 null（调用方自行决定降级）。 */
    suspend fun lint(context: Context, script: String, model: String?): List<Diagnostic>? {
        // A null model is written as a JavaScript null literal; null comes back when the kernel is
        // failed or the call threw.
        val raw = callOrNull(context, "__dlLint", arrayOf<Any?>(script, model)) ?: return null
        val arr = try {
            // The callback returns JSON text, so a JavaScript array arrives as text that parses
            // directly into a JSONArray.
            JSONArray(raw)
        } catch (_: Throwable) {
            null
        }
        if (arr == null) {
            // 内核返回了非数组结果（通常是JS异常被包装成对象）：降级为不可用并记录原因，避免错误静默。
            val preview = raw.take(200)
            // For a result such as {"__error":"x"} the reason becomes "x"; text that is not an
            // object falls back to a message that includes the first 200 characters.
            unavailableReason = errorMessage(raw) ?: "内核没有返回结果（$preview）"
            failed.set(true)
            available = false
            Log.w(TAG, "lint 结果无法解析：$preview")
            return null
        }
        return buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped; a missing position defaults to 1.
                val o = arr.optJSONObject(i) ?: continue
                add(
                    Diagnostic(
                        line = o.optInt("line", 1),
                        startColumn = o.optInt("startColumn", 1),
                        endColumn = o.optInt("endColumn", 1),
                        message = o.optString("message"),
                        severity = o.optString("severity", "error"),
                    ),
                )
            }
        }
    }

    /** 命中"指令(" 叶子时返回调用点，否则返回 null。 */
    suspend fun callAt(
        context: Context,
        script: String,
        line: Int,
        column: Int,
        model: String?,
    ): CallSite? {
        // The line and column are passed as JavaScript number literals through buildCall's Int
        // branch.
        val raw = callOrNull(context, "__dlCallAt", arrayOf<Any?>(script, line, column, model))
            ?: return null
        // A JavaScript null result arrives as the four-character text "null", not as a Kotlin
        // null.
        if (raw == "null" || raw.isBlank()) return null
        return try {
            val o = JSONObject(raw)
            // An error object and unparseable text are both treated as a miss, and neither marks
            // the kernel as failed.
            if (o.has("__error")) null else parseCallSite(o)
        } catch (_: Throwable) {
            null
        }
    }

    /** 按给定指令名下发命令帮助（params/desc/category/devices），未命中指令返回 null。 */
    suspend fun help(
        context: Context,
        name: String,
        model: String? = null,
    ): HelpInfo? {
        val raw = callOrNull(context, "__dlHelp", arrayOf<Any?>(name, model)) ?: return null
        if (raw == "null" || raw.isBlank()) return null
        return try {
            val o = JSONObject(raw)
            // When the kernel leaves name or signature blank, the requested name fills the gap.
            if (o.has("__error")) null else parseHelpInfo(o, fallbackName = name)
        } catch (_: Throwable) {
            null
        }
    }

    /** 指令名录，供智能补全等场景使用；引擎不可用时返回空列表。 */
    suspend fun catalog(
        context: Context,
        model: String? = null,
    ): List<CatalogItem> {
        // 按模型字符串分桶缓存命令名录（内核常驻，跨调用复用）。
        val key = model.orEmpty()
        // A cache hit returns without touching the kernel, even if the kernel has failed since the
        // list was stored.
        catalogCache[key]?.let { return it }
        // With no model the call is window.__dlCatalog(); with model "X" it is
        // window.__dlCatalog("X").
        val args = if (key.isNotEmpty()) arrayOf<Any?>(key) else arrayOf<Any?>()
        // A failed call becomes "[]", which yields an empty list that is not cached.
        val raw = callOrNull(context, "__dlCatalog", args) ?: "[]"
        val arr = try {
            JSONArray(raw)
        } catch (_: Throwable) {
            null
        } ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Names are trimmed and blank names are dropped. The signature falls back to the
                // name and kind falls back to "instruction".
                val name = o.optString("name").trim()
                if (name.isEmpty()) continue
                add(
                    CatalogItem(
                        name = name,
                        signature = o.optString("signature").ifBlank { name },
                        category = o.optString("category"),
                        desc = o.optString("desc"),
                        kind = o.optString("kind", "instruction"),
                    ),
                )
            }
        }.also { if (it.isNotEmpty()) catalogCache[key] = it }
    }

    /** 指令板数据：调用内核 `__dlPalette` 按分组返回；引擎不可用时返回空列表。 */
    suspend fun palette(
        context: Context,
        model: String? = null,
    ): List<PaletteGroup> {
        // 按模型字符串分桶缓存指令板（内核常驻，跨调用复用）。
        val key = model.orEmpty()
        paletteCache[key]?.let { return it }
        val args = if (key.isNotEmpty()) arrayOf<Any?>(key) else arrayOf<Any?>()
        val raw = callOrNull(context, "__dlPalette", args) ?: "[]"
        val arr = try {
            JSONArray(raw)
        } catch (_: Throwable) {
            null
        } ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // 把每条 group 对象归一化成 PaletteGroup，items 映射到 CatalogItem；条目缺分类时用组名。
                val itemsArr = o.optJSONArray("items") ?: JSONArray()
                val items = buildList {
                    for (j in 0 until itemsArr.length()) {
                        val item = itemsArr.optJSONObject(j) ?: continue
                        val name = item.optString("name").trim()
                        if (name.isEmpty()) continue
                        add(
                            CatalogItem(
                                name = name,
                                signature = item.optString("signature").ifBlank { name },
                                category = item.optString("category").ifBlank { o.optString("group") },
                                desc = item.optString("desc"),
                                kind = item.optString("kind", "instruction"),
                            ),
                        )
                    }
                }
                // Groups whose items were all blank-named or malformed are left out of the
                // palette.
                if (items.isEmpty()) continue
                add(
                    PaletteGroup(
                        name = o.optString("group").ifBlank { "其他" },
                        items = items,
                    ),
                )
            }
        }.also { if (it.isNotEmpty()) paletteCache[key] = it }
    }

    /**
     * 格式化 dlbasic 源码。
     *
     * 返回 null 表示内核不可用或格式化失败（内核给出的错误记入 [unavailableReason]）。
     */
    suspend fun format(
        context: Context,
        text: String,
        indentWidth: Int = 4,
        useTabs: Boolean = false,
        standardCase: Boolean = true,
        autoIndent: Boolean = true,
    ): String? {
        // The arguments are passed in this order and become JavaScript literals: the string is
        // quoted, the Int and the Booleans are written as they are.
        val raw = callOrNull(
            context,
            "__dlFormat",
            arrayOf<Any?>(text, indentWidth, useTabs, standardCase, autoIndent),
        ) ?: return null
        // evaluateJavascript 的回调把 JS 结果编码成 JSON 文本，这里把 raw 当 JSON 文档解析出 String。
        // 非 String 结果（含 {"__error"} 对象）按失败处理返回 null。
        return try {
            // A result such as "x = 1" in JSON quotes decodes to the plain text x = 1; any other
            // value type returns null.
            when (val parsed = JSONTokener(raw).nextValue()) {
                is String -> parsed
                is JSONObject -> {
                    // Only the reason is recorded here. available and failed stay unchanged, so
                    // later calls still reach the kernel.
                    unavailableReason = parsed.optString("__error")
                    null
                }
                else -> null
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * 调用内核函数；**不吞 [CancellationException]**（向上抛出以保留协程取消语义，
     * 编辑器在输入时会取消旧防抖任务，不应因此永久标记引擎不可用），其余异常按“内核不可用”处理返回 null。
     */
    private suspend fun callOrNull(context: Context, fn: String, args: Array<Any?>): String? {
        // Skipping a failed kernel here prevents each caller from waiting on a WebView that
        // reported itself not ready.
        if (failed.get()) return null
        return try {
            // Everything, including lazy creation and the ready wait, happens inside evaluate, so
            // an exception from any stage lands in the catches below.
            evaluate(context, buildCall(fn, args))
        } catch (ce: CancellationException) {
            // 取消是正常流程（编辑器输入触发取消旧 lint）：内核完好，绝不置 failed，
            // 否则一次击键就会把引擎永久打挂。parent 的取消状态仍会向上传播。
            Log.d(TAG, "调用 $fn 被取消，内核不受影响")
            // Rethrowing lets the caller's coroutine finish as cancelled rather than receiving
            // null.
            throw ce
        } catch (t: Throwable) {
            // Any other error disables every kernel feature for the rest of the process through
            // failed.
            failed.set(true)
            available = false
            unavailableReason = t.message ?: t.javaClass.simpleName
            Log.w(TAG, "调用 $fn 失败：$unavailableReason", t)
            null
        }
    }

    /** 构造 `window.__dlX("...","...",12)` 调用串；字符串用 JSONObject.quote 转义，数字/布尔原样，其余写字面 null。 */
    private fun buildCall(fn: String, args: Array<Any?>): String {
        // For example, fn "__dlCallAt" with arguments a"b, 3, 5 and null builds
        // window.__dlCallAt("a\"b",3,5,null).
        val sb = StringBuilder("window.$fn(")
        args.forEachIndexed { i, a ->
            if (i > 0) sb.append(',')
            when (a) {
                // Nulls and any other type, such as a Double, are written as JavaScript null
                // instead of their value.
                null -> sb.append("null")
                is String -> sb.append(JSONObject.quote(a))
                is Int, is Long, is Boolean -> sb.append(a.toString())
                else -> sb.append("null")
            }
        }
        sb.append(')')
        return sb.toString()
    }

    /** 从 evaluateJavascript 返回的 JSON 文本中提取 __error 字段；解析失败或结果不是对象时返回 null。 */
    private fun errorMessage(raw: String): String? {
        return try {
            // nextValue accepts any JSON value, so a plain string or number result returns null
            // instead of throwing.
            val v = JSONTokener(raw).nextValue()
            if (v is JSONObject) v.optString("__error") else null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Positions missing from the kernel result default to 0 here, unlike lint's default of 1.
     */
    private fun parseCallSite(o: JSONObject): CallSite {
        val paramsArr = o.optJSONArray("params") ?: JSONArray()
        val argsArr = o.optJSONArray("args") ?: JSONArray()
        return CallSite(
            name = o.optString("name"),
            line = o.optInt("line", 0),
            args = buildList {
                // Each argument is read as text through optString, one entry per array index.
                for (i in 0 until argsArr.length()) add(argsArr.optString(i))
            },
            startColumn = o.optInt("startColumn", 0),
            endColumn = o.optInt("endColumn", 0),
            signature = o.optString("signature"),
            desc = o.optString("desc"),
            params = buildList {
                for (i in 0 until paramsArr.length()) {
                    val p = paramsArr.optJSONObject(i) ?: continue
                    val valuesArr = p.optJSONArray("values") ?: JSONArray()
                    add(
                        CallParam(
                            name = p.optString("name"),
                            desc = p.optString("desc"),
                            values = buildList {
                                for (j in 0 until valuesArr.length()) add(valuesArr.optString(j))
                            },
                        ),
                    )
                }
            },
        )
    }

    /** 将 __dlHelp 返回的原始 JSON 解析为 HelpInfo；缺失字段用 fallbackName / 空字符串兜底。 */
    private fun parseHelpInfo(o: JSONObject, fallbackName: String): HelpInfo {
        // The params parsing matches parseCallSite's; missing params or values arrays become empty
        // lists.
        val paramsArr = o.optJSONArray("params") ?: JSONArray()
        return HelpInfo(
            name = o.optString("name").ifBlank { fallbackName },
            signature = o.optString("signature").ifBlank { fallbackName },
            desc = o.optString("desc"),
            category = o.optString("category"),
            devices = o.optString("devices"),
            params = buildList {
                for (i in 0 until paramsArr.length()) {
                    val p = paramsArr.optJSONObject(i) ?: continue
                    val valuesArr = p.optJSONArray("values") ?: JSONArray()
                    add(
                        CallParam(
                            name = p.optString("name"),
                            desc = p.optString("desc"),
                            values = buildList {
                                for (j in 0 until valuesArr.length()) add(valuesArr.optString(j))
                            },
                        ),
                    )
                }
            },
        )
    }

    /** 在主线程上串行执行 evaluateJavascript（WebView 须在主线程操作）；首次调用时懒创建 WebView 并等待内核就绪。 */
    private suspend fun evaluate(context: Context, js: String): String =
        withContext(Dispatchers.Main) {
            // The lock is held through the ready wait, so calls that arrive while the page is
            // loading queue behind it.
            queue.withLock {
                // Created only on the first call and then reused; with the Mutex held, two callers
                // cannot both create a WebView.
                val view = host ?: create(context).also { host = it }
                awaitReady(view)
                // If the coroutine is cancelled first, the late callback sees isActive false and
                // is ignored.
                suspendCancellableCoroutine { cont ->
                    view.evaluateJavascript(js) { result ->
                        if (cont.isActive) cont.resume(result ?: "null")
                    }
                }
            }
        }

    private suspend fun awaitReady(view: WebView) {
        // After a load that failed the ready check, readySignal is already complete, so the await
        // below returns at once.
        if (ready) return
        val deferred = readySignal
        // A non-null signal means an earlier call already installed the client and started
        // loading, so this call only waits.
        if (deferred == null) {
            val ds = CompletableDeferred<Unit>().also { readySignal = it }
            view.webViewClient = object : WebViewClient() {
                // If onPageFinished fires again, complete on the finished deferred has no effect,
                // though ready is evaluated again.
                override fun onPageFinished(v: WebView, url: String?) {
                    // 页面加载完后检查 __dlReady：WebView 过旧 / asset 缺失时标记内核失败。
                    v.evaluateJavascript("window.__dlReady === true") { flag ->
                        ready = flag == "true"
                        if (!ready) {
                            unavailableReason = "规则内核加载失败（WebView 版本过低或资源缺失）"
                            failed.set(true)
                        } else {
                            available = true
                        }
                        ds.complete(Unit)
                    }
                }
            }
            // Loading starts after the client is set, so onPageFinished cannot fire before the
            // listener is in place.
            view.loadUrl("file:///android_asset/dlbasic/lint.html")
        }
        // Non-null here: either this call set it above or an earlier call did.
        readySignal!!.await()
    }

    /** 构建只承载内核的 [WebView]：禁网、无 JS 接口。 */
    private fun create(context: Context): WebView {
        // The application context keeps the long-lived WebView from holding on to any Activity.
        val view = WebView(context.applicationContext)
        with(view.settings) {
            // Needed so that evaluateJavascript can run the kernel's functions.
            javaScriptEnabled = true
            @Suppress("DEPRECATION")
            allowFileAccess = true // 允许加载 file:/// 资源
            domStorageEnabled = false
            databaseEnabled = false
            // Blocks any network fetch the page might try, leaving only local assets.
            blockNetworkLoads = true
        }
        // A colour value of 0 makes the background fully transparent.
        view.setBackgroundColor(0)
        return view
    }
}
