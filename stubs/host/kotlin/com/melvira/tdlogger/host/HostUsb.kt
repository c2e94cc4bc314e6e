package com.melvira.tdlogger.host

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.hardware.usb.IUsbSerialReader
import com.melvira.tdlogger.host.logger.ByteDevice
import com.melvira.tdlogger.host.logger.SimBootloader
import com.melvira.tdlogger.host.logger.SimLogger
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stand-in for a USB serial adapter (a CP2102) and its cable, host part under Robolectric: [plug] attaches a
 * UsbDevice through ShadowUsbManager whose bulk OUT bytes go to a far end (the simulated logger's link, or a
 * running simulated logger over TCP) and whose replies come back on bulk IN, as single transfers or as queued
 * UsbRequests. The system's permission prompt waits for [answer] (the launcher's `allow`/`deny`). The shadows are
 * registered in src/test/resources/robolectric.properties.
 *
 * The launcher plugs one in when `-Dphone.usb=sim` (an in-process SimLogger, which enters its bootloader on the
 * flasher's handshake) or `-Dphone.usb=HOST:PORT` (a simulated logger's debug TCP port) is in PHONE_OPTS.
 */
object HostUsb {
    const val DEVICE = "/dev/bus/usb/001/002"
    private val wires = ConcurrentHashMap<String, Wire>()
    private var prompt: Pair<UsbDevice, PendingIntent>? = null

    /**
     * One plugged adapter: what the app writes goes to [far]; the replies wait in [rx] for the app's reads.
     * [requests] false: a host whose USB stack can't arm UsbRequests (initialize fails), so only single transfers read.
     */
    class Wire(private val far: ByteDevice, val requests: Boolean = true) {
        /** False once unplugged: transfers on the connections opened over it fail. */
        @Volatile var plugged = true
        private val lock = Object()
        private var rx = ByteArray(0)

        fun send(bytes: ByteArray) = receive(far.feed(bytes))

        fun receive(bytes: ByteArray) {
            if (bytes.isEmpty()) return
            synchronized(lock) { rx += bytes; lock.notifyAll() }
        }

        /** Up to [max] received bytes, waiting at most [timeoutMs] (0: until [open] turns false); null when none came. */
        fun take(max: Int, timeoutMs: Long, open: () -> Boolean): ByteArray? = synchronized(lock) {
            val end = System.currentTimeMillis() + timeoutMs
            while (rx.isEmpty() && open()) {
                val left = if (timeoutMs > 0) end - System.currentTimeMillis() else 50L
                if (left <= 0) return null
                lock.wait(minOf(left, 50L))
            }
            if (rx.isEmpty()) return null
            val n = minOf(max, rx.size)
            rx.copyOf(n).also { rx = rx.copyOfRange(n, rx.size) }
        }
    }

    /** The launcher's `phone.usb` setting: `sim` or HOST:PORT; nothing when unset. `phone.usb.requests=off`: no UsbRequests. */
    fun plugFromProperty() {
        val spec = System.getProperty("phone.usb")?.trim().orEmpty()
        val requests = System.getProperty("phone.usb.requests") != "off"
        when {
            spec.isEmpty() -> return
            spec == "sim" -> plug(far = simLogger(SimLogger()), requests = requests)
            else -> plugTcp(spec.substringBeforeLast(':'), spec.substringAfterLast(':').toInt(), requests)
        }
    }

    /** The logger's link; the flasher's handshake puts the logger in its bootloader mode until the upgrade ends, then it boots the image. */
    fun simLogger(logger: SimLogger): ByteDevice {
        val link = logger.link()
        var boot: SimBootloader? = null
        return ByteDevice { bytes ->
            if (logger.bootloader == null) {
                SimBootloader(logger.model).takeIf { it.startsHandshake(bytes) }?.let { b ->
                    boot = b
                    logger.bootloader = ByteDevice(b::feed)
                }
            }
            link.feed(bytes).also {
                if (boot?.active == false) {
                    boot?.flashed?.let(logger::boot)
                    logger.bootloader = null
                    boot = null
                }
            }
        }
    }

    /** A far end over TCP: writes go to the socket, a reader thread hands what comes back to the wire. */
    private fun plugTcp(host: String, port: Int, requests: Boolean) {
        val socket = Socket(host, port)
        val wire = plug(requests = requests) { bytes -> socket.getOutputStream().write(bytes); ByteArray(0) }
        Thread({
            val buf = ByteArray(4096)
            while (true) {
                val n = runCatching { socket.getInputStream().read(buf) }.getOrDefault(-1)
                if (n < 0) break
                wire.receive(buf.copyOf(n))
            }
        }, "usb-tcp").apply { isDaemon = true }.start()
    }

    /** Attaches a CP2102 (VID 10C4, PID EA60) named [name] whose other end is [far]. */
    fun plug(name: String = DEVICE, requests: Boolean = true, far: ByteDevice): Wire {
        val ifc = UsbInterface(0, 0, "CP2102 USB to UART Bridge", 0xFF, 0, 0)
        ifc.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        val config = UsbConfiguration(1, "", 0x80, 50).apply { setInterfaces(arrayOf(ifc)) }
        val device = ReflectionHelpers.callConstructor(UsbDevice::class.java,
            ClassParameter.from(String::class.java, name), ClassParameter.from(Int::class.java, 0x10C4),
            ClassParameter.from(Int::class.java, 0xEA60), ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(Int::class.java, 0),
            ClassParameter.from(String::class.java, "Silicon Labs"),
            ClassParameter.from(String::class.java, "CP2102 USB to UART Bridge Controller"),
            ClassParameter.from(String::class.java, "1.00"),
            ClassParameter.from(Array<UsbConfiguration>::class.java, arrayOf(config)),
            ClassParameter.from(IUsbSerialReader::class.java, object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "0001"
            }),
            ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Boolean::class.java, false), ClassParameter.from(Boolean::class.java, false),
            ClassParameter.from(Boolean::class.java, false))
        val wire = Wire(far, requests).also { wires[name] = it }
        val app = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowPackageManager>(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        Shadow.extract<ShadowUsbManager>(manager()).addOrUpdateUsbDevice(device, false)
        return wire
    }

    private fun manager() = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

    /** Answers the open USB permission prompt as the system does; false when none is open. */
    fun answer(granted: Boolean): Boolean {
        val (device, pi) = prompt ?: return false
        prompt = null
        if (granted) Shadow.extract<ShadowUsbManager>(manager()).addOrUpdateUsbDevice(device, true)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        return true
    }

    private fun wireOf(conn: UsbDeviceConnection): Wire? =
        wires[ReflectionHelpers.getField<UsbDevice>(conn, "mDevice").deviceName]

    /** UsbManager with the permission prompt left open for [answer]. */
    @Implements(UsbManager::class)
    class ShadowUsbPrompt : ShadowUsbManager() {
        @Implementation
        protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
            prompt = device to pi
        }

        companion object {
            @Resetter @JvmStatic
            fun clear() {
                ShadowUsbManager.reset()
                wires.values.forEach { it.plugged = false }
                wires.clear()
                prompt = null
            }
        }
    }

    /** The opened device: control transfers accepted, bulk transfers and queued IN requests over its wire. */
    @Implements(UsbDeviceConnection::class)
    class ShadowUsbWire {
        @RealObject lateinit var real: UsbDeviceConnection
        @Volatile private var open = true
        /** The adapter this connection was opened on, kept when another is plugged under the same name. */
        private val wire by lazy { wireOf(real) }
        private val queued = ArrayDeque<UsbRequest>()

        @Implementation protected fun claimInterface(intf: UsbInterface, force: Boolean) = open
        @Implementation protected fun releaseInterface(intf: UsbInterface) = open
        @Implementation protected fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?,
            length: Int, timeout: Int) = if (open) length else -1
        @Implementation protected fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?,
            offset: Int, length: Int, timeout: Int) = if (open) length else -1
        @Implementation protected fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
            bulkTransfer(ep, buffer, 0, length, timeout)

        @Implementation
        protected fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            val w = wire?.takeIf { open && it.plugged } ?: return -1
            if (ep.direction == UsbConstants.USB_DIR_OUT) {
                w.send(buffer.copyOfRange(offset, offset + length))
                return length
            }
            val got = w.take(minOf(length, ep.maxPacketSize), timeout.toLong()) { open } ?: return -1
            got.copyInto(buffer, offset)
            return got.size
        }

        /** The oldest queued IN request, filled with the next packet; TimeoutException when none comes in time, null (an error) once unplugged. */
        @Implementation
        protected fun requestWait(timeout: Long): UsbRequest? {
            val req = synchronized(queued) { queued.firstOrNull() } ?: throw TimeoutException()
            val r = Shadow.extract<ShadowUsbWireRequest>(req)
            val w = wire?.takeIf { it.plugged } ?: return null
            val got = w.take(minOf(r.length, req.endpoint.maxPacketSize), timeout) { open }
                ?: if (open) throw TimeoutException() else return null
            synchronized(queued) { queued.remove(req) }
            r.buffer?.put(got)
            return req
        }

        @Implementation protected fun requestWait(): UsbRequest? = requestWait(0)

        @Implementation protected fun close() {
            open = false
        }

        fun enqueue(req: UsbRequest) = open && synchronized(queued) { queued.add(req) }
        fun dequeue(req: UsbRequest) = synchronized(queued) { queued.remove(req) }
    }

    /** A request on the wire's IN endpoint: queue hands it to the connection, requestWait fills its buffer. */
    @Implements(UsbRequest::class)
    class ShadowUsbWireRequest {
        @RealObject lateinit var real: UsbRequest
        private var connection: UsbDeviceConnection? = null
        var buffer: ByteBuffer? = null
        var length = 0

        @Implementation
        protected fun initialize(conn: UsbDeviceConnection, ep: UsbEndpoint): Boolean {
            if (wireOf(conn)?.requests == false) return false
            connection = conn
            ReflectionHelpers.setField(real, "mEndpoint", ep)
            return true
        }

        @Implementation
        protected fun queue(buffer: ByteBuffer?, length: Int): Boolean {
            val conn = connection ?: return false
            this.buffer = buffer
            this.length = length
            return Shadow.extract<ShadowUsbWire>(conn).enqueue(real)
        }

        @Implementation protected fun queue(buffer: ByteBuffer?): Boolean = queue(buffer, buffer?.remaining() ?: 0)

        @Implementation
        protected fun cancel(): Boolean = connection?.let { Shadow.extract<ShadowUsbWire>(it).dequeue(real) } ?: false

        @Implementation
        protected fun close() {
            cancel()
            connection = null
        }
    }
}
