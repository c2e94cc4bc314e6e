// Stand-in for the logger's Bluetooth LE module (host part, runs under Robolectric's Bluetooth shadows): it advertises
// the logger, accepts bonding, serves the UART service FFF0 (write FFF2, notify FFF1) and passes the bytes to and from
// the logger's serial side, here the simulated logger's debug TCP link (stubs/logger LoggerTcpHost).
package com.melvira.tdlogger.host

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.melvira.tdlogger.core.transport.BleUartTransport
import java.io.Closeable
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

/**
 * One BLE module wired to a logger at [uartHost]:[uartPort]. Each GATT connection opens its own serial link; bytes
 * written to FFF2 go to the logger, the logger's bytes come back as FFF1 notifications of at most MTU - 3 bytes.
 * A dozing module loses the bytes that wake it: the first write after each connection is not passed on.
 */
class HostBle(
    context: Context,
    val name: String,
    val address: String,
    private val uartHost: String,
    private val uartPort: Int,
    rssi: Int = -60,
) : Closeable {
    private val app = context.applicationContext
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val main = Handler(Looper.getMainLooper())
    private val links = CopyOnWriteArrayList<Link>()
    private var bond = BluetoothDevice.BOND_NONE

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).apply {
            setName(name)
            setType(BluetoothDevice.DEVICE_TYPE_LE)
            setCreatedBond(true)
            setGattConnectionInterceptor { gatt -> serve(gatt) }
        }
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()))
        main.post(::watchBond)
    }

    /** The system's side of bonding: once createBond has bonded the device, the bond broadcast and the bonded list. */
    private fun watchBond() {
        val now = runCatching { device.bondState }.getOrDefault(bond)
        if (now != bond) {
            app.sendBroadcast(
                Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, bond).putExtra(BluetoothDevice.EXTRA_BOND_STATE, now),
            )
            val bonded = adapter.bondedDevices.orEmpty().filter { it.address != address }
            shadowOf(adapter).setBondedDevices((if (now == BluetoothDevice.BOND_BONDED) bonded + device else bonded).toSet())
            bond = now
        }
        main.postDelayed(::watchBond, BOND_POLL_MS)
    }

    /** A new GATT client: the service is offered, the connection completes a moment later. */
    private fun serve(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val service = BluetoothGattService(BleUartTransport.DEFAULT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val rx = BluetoothGattCharacteristic(
            BleUartTransport.DEFAULT_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        val tx = BluetoothGattCharacteristic(BleUartTransport.DEFAULT_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        tx.addDescriptor(BluetoothGattDescriptor(BleUartTransport.CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(rx)
        service.addCharacteristic(tx)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(tx)
        val link = Link(gatt, tx, shadow.gattCallback)
        shadow.setGattCallback(link)
        links += link
        main.postDelayed({ shadow.notifyConnection(address) }, CONNECT_MS)
    }

    /** Sits between the GATT and the app's callback: sees the MTU, the subscription and each write. */
    private inner class Link(
        private val gatt: BluetoothGatt,
        private val tx: BluetoothGattCharacteristic,
        private val appCallback: BluetoothGattCallback,
    ) : BluetoothGattCallback() {
        @Volatile private var mtu = 23
        @Volatile private var subscribed = false
        private var awake = false
        private var uart: Socket? = null

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) open() else close()
            appCallback.onConnectionStateChange(g, status, newState)
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            this.mtu = mtu
            appCallback.onMtuChanged(g, mtu, status)
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(g, status)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            subscribed = !d.value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
            appCallback.onDescriptorWrite(g, d, status)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val bytes = c.value.copyOf()
            appCallback.onCharacteristicWrite(g, c, status)
            if (!awake) awake = true
            else runCatching { uart?.getOutputStream()?.apply { write(bytes); flush() } }
        }

        private fun open() {
            val socket = Socket(uartHost, uartPort).also { uart = it }
            thread(isDaemon = true, name = "host-ble-uart") {
                val input = socket.getInputStream()
                while (true) {
                    val buf = ByteArray(mtu - 3)
                    val n = runCatching { input.read(buf) }.getOrDefault(-1)
                    if (n < 0) break
                    if (subscribed) notify(buf.copyOf(n))
                }
            }
        }

        private fun notify(chunk: ByteArray) {
            @Suppress("DEPRECATION")
            tx.value = chunk
            appCallback.onCharacteristicChanged(gatt, tx, chunk)
        }

        fun close() {
            runCatching { uart?.close() }
            uart = null
        }
    }

    override fun close() {
        main.removeCallbacksAndMessages(null)
        links.forEach { it.close() }
    }

    companion object {
        private const val BOND_POLL_MS = 100L
        private const val CONNECT_MS = 100L

        /** The launcher's `phone.ble=NAME@HOST:PORT[,NAME@HOST:PORT…]`: one advertising module per logger. */
        fun advertise(context: Context, spec: String): List<HostBle> =
            spec.split(',').filter { it.isNotBlank() }.mapIndexed { i, one ->
                val (name, at) = one.trim().split('@', limit = 2)
                HostBle(context, name, "D8:00:00:00:00:%02X".format(i + 1), at.substringBeforeLast(':'), at.substringAfterLast(':').toInt(), -55 - 10 * i)
            }
    }
}
