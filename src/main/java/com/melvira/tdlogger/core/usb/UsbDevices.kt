/*
 * Finds attached USB devices, works out which ones a usb-serial-for-android driver can open, and
 * manages the runtime permission request for each device. probeAll builds one UsbProbe per
 * enumerated device, using driverFor, chipName and identityOf; list and diagnose are both built on
 * it. Devices are keyed by deviceName throughout. The in-flight map and the denied set are shared,
 * process-wide state. They let concurrent callers wait on a single system dialog and stop a device
 * that was once refused from prompting again.
 */
package com.melvira.tdlogger.core.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * USB 串口设备发现。CP210x / CH34x / FTDI / PL2303 统一用 usb-serial-for-android 的
 * prober 识别；CP210x 识别不出时再以厂商专用驱动兜底。
 */
object UsbDevices {

    /**
     * The same string is used for the receiver's IntentFilter and the PendingIntent. If the two
     * differ, no result is ever delivered and every request times out.
     */
    const val ACTION_USB_PERMISSION = "com.melvira.tdlogger.USB_PERMISSION"

    /** Silicon Labs，CP210x 系列。 */
    const val CP210X_VENDOR = 0x10C4

    /**
     * The safe cast yields null when the service is unavailable, and callers then treat that as no
     * devices or no permission.
     */
    fun manager(context: Context): UsbManager? =
        context.getSystemService(Context.USB_SERVICE) as? UsbManager

    /** 只返回驱动能识别出串口的设备。 */
    fun list(context: Context): List<UsbProbe> = probeAll(context).filter { it.usable }

    /**
     * 枚举到的每个 USB 设备，不论驱动识别得出识别不出。
     * 可用的排在前面，其次是 CP210x，再按设备名排序。
     */
    fun probeAll(context: Context): List<UsbProbe> {
        // The device list is read again on every call, so the result reflects what is plugged in
        // right now.
        val dm = manager(context) ?: return emptyList()
        return dm.deviceList.values.map { device ->
            val driver = driverFor(device)
            // A device with no driver counts as 0 ports, and that makes it unusable.
            val ports = driver?.ports?.size ?: 0
            UsbProbe(
                deviceName = device.deviceName,
                vendorId = device.vendorId,
                productId = device.productId,
                chip = chipName(device.vendorId, device.productId),
                portCount = ports,
                interfaceCount = device.interfaceCount,
                identity = identityOf(device),
                usable = ports > 0,
            )
        }.sortedWith(compareByDescending(UsbProbe::usable)
            .thenByDescending { it.vendorId == CP210X_VENDOR }
            .thenBy { it.deviceName })
    }

    /** 驱动识别得出的，才能真的打开串口；CP210x 识别不出时用专用驱动再试一次。 */
    fun driverFor(device: UsbDevice): UsbSerialDriver? =
        UsbSerialProber.getDefaultProber().probeDevice(device) ?: run {
            // The fallback applies only to the Silicon Labs vendor ID; every other unrecognised
            // device stays without a driver.
            if (device.vendorId == CP210X_VENDOR) {
                // A constructor failure is swallowed into null, and a driver that exposes no ports
                // is discarded, so callers never get an empty driver.
                runCatching { Cp21xxSerialDriver(device) }.getOrNull()?.takeIf {
                    it.ports.isNotEmpty()
                }
            } else null
        }

    /** 厂商 / 产品 / 序列号，取不到的厂商和产品显示为“—”，序列号为空时省略。 */
    private fun identityOf(device: UsbDevice): String {
        // Each property read is wrapped because reading it can throw. Any failure or null becomes
        // an empty string.
        val mfr = runCatching { device.manufacturerName }.getOrNull().orEmpty()
        val product = runCatching { device.productName }.getOrNull().orEmpty()
        val serial = runCatching { device.serialNumber }.getOrNull().orEmpty()
        return buildString {
            // For example, a blank manufacturer, product "X" and an empty serial give "— / X".
            append(mfr.ifBlank { "—" }).append(" / ").append(product.ifBlank { "—" })
            if (serial.isNotBlank()) append(" / ").append(serial)
        }
    }

    /** 按 VID / PID 给出桥接芯片名，未知厂商只显示 VID。 */
    fun chipName(vendorId: Int, productId: Int): String = when (vendorId) {
        // For example, 0x10C4:0xEA60 maps to CP2102, and an unknown vendor 0x1234 falls through to
        // "USB 设备 (VID 1234)".
        CP210X_VENDOR -> when (productId) {
            0xEA60 -> "CP2102（Silicon Labs）"
            0xEA70 -> "CP2105（Silicon Labs）"
            0xEA71 -> "CP2108（Silicon Labs）"
            0xEA7A, 0xEA7B -> "CP2102N（Silicon Labs）"
            else -> "CP210x（Silicon Labs）"
        }
        0x1A86 -> "CH34x（WCH）"
        0x0403 -> "FTDI"
        0x067B -> "PL2303（Prolific）"
        else -> "USB 设备 (VID %04X)".format(vendorId)
    }

    /** 排查用的文本报告：机型、OTG 支持情况和枚举到的每个 USB 设备。 */
    fun diagnose(context: Context): String {
        // Reusing probeAll keeps the report in the same order as the device picker: usable devices
        // first, then CP210x, then by name.
        val list = probeAll(context)
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date())
        return buildString {
            appendLine("TDLogger USB 诊断 · $now")
            appendLine("机型：${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}")
            appendLine("USB 主机（OTG）：${if (hostSupported(context)) "支持" else "不支持"}")
            appendLine("系统枚举到的 USB 设备：${list.size} 个")
            // Numbering starts at 1, and VID:PID is printed as four uppercase hex digits each.
            list.forEachIndexed { i, p ->
                appendLine(
                    "${i + 1}. ${"%04X:%04X".format(p.vendorId, p.productId)} · ${p.chip} · ${p.interfaceCount} 接口 / ${p.portCount} 串口 · ${p.deviceName} · ${if (p.usable) "可用" else "串口驱动未识别"}",
                )
                appendLine("   ${p.identity}")
            }
            // The troubleshooting hint is added only when nothing at all was enumerated.
            if (list.isEmpty()) {
                appendLine("（一个都没有：先换一根能传数据的 OTG 线，并确认手机设置里 OTG 开关已打开）")
            }
        }
    }

    fun hostSupported(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)

    /** 是不是在模拟器里：按 ro.hardware（goldfish / ranchu）和产品名（sdk_ 开头）判断。 */
    fun isEmulator(): Boolean {
        // Locale.US lowercasing keeps the comparison independent of the user's locale. The
        // contains checks also cover the exact-match cases.
        val hw = Build.HARDWARE.lowercase(Locale.US)
        val product = Build.PRODUCT.lowercase(Locale.US)
        return hw == "goldfish" || hw == "ranchu" || hw.contains("goldfish") ||
            hw.contains("ranchu") || product.startsWith("sdk_")
    }

    /** 按设备名找当前插着的设备。 */
    fun deviceOf(context: Context, deviceName: String): UsbDevice? =
        manager(context)?.deviceList?.values?.firstOrNull { it.deviceName == deviceName }

    /** 该设备当前是否已获授权。 */
    fun hasPermission(context: Context, deviceName: String): Boolean {
        // Returns false when there is no UsbManager or when the device is not currently attached.
        val dm = manager(context) ?: return false
        return deviceOf(context, deviceName)?.let { dm.hasPermission(it) } == true
    }

    /**
     * Holds one pending result per deviceName, so a second caller for the same device awaits the
     * first request instead of opening another dialog.
     */
    private val permissionInFlight = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    // 本进程内请求授权未获同意（被拒绝或超时）的设备，只记在内存里。
    private val permissionDenied: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf())

    /** 等待系统授权弹窗结果的上限。 */
    private const val PERMISSION_TIMEOUT_MS = 30_000L

    /** 请求 USB 授权；已授权时立即返回 true，之前未获同意的设备直接返回 false。 */
    suspend fun requestPermission(context: Context, deviceName: String): Boolean {
        val dm = manager(context) ?: return false
        // The device must be attached right now; otherwise the answer is false without any prompt.
        val device = deviceOf(context, deviceName) ?: return false
        if (dm.hasPermission(device)) {
            // A grant obtained elsewhere clears an earlier refusal.
            permissionDenied.remove(deviceName)
            return true
        }
        // Once refused, a device is not prompted again in this process until permission turns up
        // through the check above.
        if (permissionDenied.contains(deviceName)) return false

        // 同一设备已有请求在途：等它的结果
        permissionInFlight[deviceName]?.let { return it.await() }

        val deferred = CompletableDeferred<Boolean>()
        permissionInFlight[deviceName] = deferred

        // The receiver ignores other actions and completes the deferred at most once.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent == null || intent.action != ACTION_USB_PERMISSION) return
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                if (!deferred.isCompleted) deferred.complete(granted)
            }
        }
        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // RECEIVER_NOT_EXPORTED exists from API 33 on, and keeps the receiver from accepting
        // broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        return try {
            // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED (the intent is package-scoped,
            // so API 34 allows it), and FLAG_UPDATE_CURRENT reuses the request code 0 intent.
            val flags = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            // Request code 0 is shared by all devices, and the broadcast is limited to this
            // package.
            val pi = PendingIntent.getBroadcast(
                context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flags,
            )
            // The answer arrives asynchronously through the receiver registered above.
            dm.requestPermission(device, pi)
            // null = 超时/未回调，按未授予处理。
            val granted = withTimeoutOrNull(PERMISSION_TIMEOUT_MS) { deferred.await() } ?: false
            // A timeout counts as a refusal here, so it also blocks later prompts.
            if (granted) permissionDenied.remove(deviceName) else permissionDenied.add(deviceName)
            granted
        } finally {
            // This runs on grant, refusal, timeout or cancellation alike, so the next request can
            // start fresh. Unregistering is wrapped because it can throw if the receiver is no
            // longer registered.
            permissionInFlight.remove(deviceName)
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    /** 本进程内该设备的授权请求是否未获同意（被拒绝或超时）。 */
    fun wasDenied(deviceName: String): Boolean = permissionDenied.contains(deviceName)
}
