/*
 * Wraps the system Bluetooth adapter to list bonded devices and run a low-latency BLE scan,
 * turning each hit into a BtDevice. bondedDevices reads the adapter synchronously and keeps only
 * names with a collector prefix, while startLeScan passes every scan result through unfiltered.
 * startLeScan and stopLeScan share the scanCallback and scanning state, so a running scan must be
 * stopped with stopLeScan before another can start. User callbacks are posted through mainHandler
 * so they run on the main looper.
 */
package com.melvira.tdlogger.core.bt

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * BluetoothAdapter 封装：枚举已配对收录仪 + BLE 扫描。
 *
 * 权限由上层在调用前申请；此处以 runCatching 兜底，避免应用因越权崩溃。
 */
class BluetoothScanner(private val context: Context) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * Read on every access rather than cached; null when no Bluetooth manager or adapter is
     * available.
     */
    val adapter: BluetoothAdapter? get() = manager?.adapter

    fun isSupported(): Boolean = adapter != null
    fun isEnabled(): Boolean = adapter?.isEnabled == true

    /** 已配对设备中筛出收录仪（名称以已知型号前缀开头） */
    @SuppressLint("MissingPermission")
    fun bondedDevices(): List<BtDevice> {
        // A null adapter and a disabled radio both yield an empty list rather than an error.
        val a = adapter ?: return emptyList()
        if (!a.isEnabled) return emptyList()
        return runCatching {
            // Any exception here, such as a missing permission, becomes an empty list; dual-mode
            // devices count as LE.
            a.bondedDevices.map { d ->
                BtDevice(
                    name = d.name.orEmpty(),
                    address = d.address,
                    bonded = true,
                    le = d.type == BluetoothDevice.DEVICE_TYPE_LE || d.type == BluetoothDevice.DEVICE_TYPE_DUAL,
                )
            }
        }.getOrElse { emptyList() }
            .filter { it.isCollector() }
    }

    private var scanCallback: ScanCallback? = null
    private var scanning = false
    val isScanning: Boolean get() = scanning

    /**
     * BLE 扫描，每个扫描结果转为 [BtDevice] 回调。
     * [onFound] 跑在主线程。
     */
    @SuppressLint("MissingPermission")
    fun startLeScan(onFound: (BtDevice) -> Unit, onError: (String) -> Unit) {
        // Repeated calls while a scan is active are ignored, so the first caller's callbacks stay
        // in use.
        if (scanning) return
        val scanner: BluetoothLeScanner? = adapter?.bluetoothLeScanner
        if (scanner == null) {
            onError("BLE 扫描不可用，请确认蓝牙已开启")
            return
        }
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device ?: return
                // The device name is tried first, then the advertised name in the scan record,
                // then an empty string so BtDevice.title can show a placeholder.
                val name = runCatching { dev.name }.getOrNull()
                    ?: result.scanRecord?.deviceName
                    ?: ""
                val d = BtDevice(
                    name = name,
                    address = dev.address,
                    rssi = result.rssi,
                    bonded = runCatching { dev.bondState == BluetoothDevice.BOND_BONDED }.getOrDefault(false),
                    le = true,
                )
                mainHandler.post { onFound(d) }
            }

            override fun onScanFailed(errorCode: Int) {
                // Clearing the flag lets a later startLeScan run again.
                scanning = false
                mainHandler.post { onError("扫描失败 (code=$errorCode)") }
            }
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        runCatching {
            // A null filter list means every advertiser is reported, not only collectors.
            scanner.startScan(null, settings, cb)
        }.onSuccess {
            // State is recorded only after startScan returns without throwing, so a failed start
            // leaves isScanning false.
            scanCallback = cb
            scanning = true
        }.onFailure { e ->
            mainHandler.post { onError(e.message ?: "扫描启动失败") }
        }
    }

    @SuppressLint("MissingPermission")
    fun stopLeScan() {
        val scanner = adapter?.bluetoothLeScanner
        val cb = scanCallback
        // With no stored callback there is nothing to stop, but both fields are still reset.
        if (scanner != null && cb != null) {
            runCatching { scanner.stopScan(cb) }
        }
        scanCallback = null
        scanning = false
    }
}
