// Stand-in for the data logger (the device): a plain simulated logger that answers the logger command
// protocol (maps/core-survey.md P1-P3) from its own state. Hosts (TCP, MQTT, USB, BLE) only move bytes.
package com.melvira.tdlogger.host.logger

import com.melvira.tdlogger.core.protocol.ChannelConfig
import com.melvira.tdlogger.core.protocol.Crc16
import com.melvira.tdlogger.core.protocol.FirmwareCaps
import com.melvira.tdlogger.core.protocol.ProgramCodec
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.cos
import kotlin.math.sin

/** 字节进、字节出的设备面：各宿主只转发字节。 */
fun interface ByteDevice {
    /** 喂入收到的字节，返回设备应答的字节（可为空）。 */
    fun feed(bytes: ByteArray): ByteArray
}

/**
 * 模拟采集器：时钟、状态、按时间生成记录的数据表（含 `public` 表）、可设的 Public 变量、文件与主程序。
 *
 * @param firmwareDate 固件编译日期 yyyyMMdd：自 20260909 起有二进制记录与 main file info，更早只有 ASCII 记录
 * @param password 设备通信密码；云端链路上的命令须以 [ChannelConfig.PREFIX] + 密码开头
 * @param emptyTable 给出时另有一张此名的表，从不记录（事件表尚未触发），用来看「无记录」
 */
class SimLogger(
    val model: String = "DL800",
    val imei: String = "860000000000001",
    val firmwareDate: Int = 20260921,
    var password: String = "",
    private val clock: () -> Long = System::currentTimeMillis,
    emptyTable: String? = null,
) {
    /** 引导程序模式的钩子：非 null 时，每条链路上的字节都交给它（刷固件用）。 */
    @Volatile var bootloader: ByteDevice? = null

    /** 当前固件的版本；刷入新固件后取镜像里带的版本串（[boot]）。 */
    var osVersion = "$model V2.1 %06d".format(firmwareDate % 1_000_000)
        private set
    private val caps get() = FirmwareCaps.orLegacy(osVersion)

    /** 引导程序写完 [image] 后启动它：版本取镜像里的「型号 Vx.y yyMMdd」，镜像里没有时不变。 */
    fun boot(image: ByteArray) {
        Regex("$model V\\d+\\.\\d+ \\d{6}").find(String(image, Charsets.ISO_8859_1))?.let { osVersion = it.value }
    }

    private class PublicVar(val name: String, val unit: String, val type: String, var value: Double)
    private class Field(val header: String, val type: String, val value: (Long) -> Double)
    private class Table(val name: String, val intervalS: Long, val msOption: Boolean, val fields: List<Field>) {
        val recordLength get() = 12 + fields.sumOf { if (it.type == "FP8") 8 else 4 }
    }
    private class SimFile(val bytes: ByteArray, val modified: Long)

    private var clockOffsetMs = 0L
    private var stationName = "Station 1"
    private var latitude = "39.9150"
    private var longitude = "116.4040"
    private var altitude = "50.0"
    private var mobilePower = 0
    private var btPower = 1
    private var running = true
    private var mainProgram: String? = "Main.DL8"
    private val files = linkedMapOf(mainProgram!! to SimFile(ProgramCodec.encodeBody(PROGRAM), clock()))
    private val uploads = HashMap<String, ByteArray>()

    private val publicVars = listOf(
        PublicVar("BattV", "V", "FP4", 12.6),
        PublicVar("PTemp", "degC", "FP4", 21.5),
        PublicVar("SetPoint", "degC", "FP4", 25.0),
        PublicVar("Mode", "", "INT4", 1.0),
    )
    /**
     * Each record's values are computed from its own timestamp by the formulas below (sine, cosine
     * and counters), and none are stored, so a record number always reads back the same values; a
     * real data logger instead stores the samples it measured.
     */
    private val tables = listOfNotNull(
        Table("public", 10, false, publicVars.map { v ->
            Field(if (v.unit.isEmpty()) v.name else "${v.name}(${v.name} ${v.unit})", v.type) { v.value }
        }),
        Table("Minute", 60, true, listOf(
            Field("AirT(AirT_Avg degC)", "FP4") { t -> 20 + 5 * sin(t / 3600.0) },
            Field("RH(RH_Avg %)", "FP4") { t -> 60 + 20 * cos(t / 5400.0) },
            Field("Rain(Rain_Tot mm)", "FP4") { t -> (t / 60 % 7) * 0.2 },
            Field("Count", "INT4") { t -> (t / 60 % 1000).toDouble() },
        )),
        emptyTable?.let { Table(it, 0, false, listOf(Field("Alarm", "FP4") { 0.0 })) },
    )

    /** 各表记录 1 的时刻（采集器时钟，毫秒）；格式化、重置后从此刻重新编号。 */
    private var origin = now() - HISTORY_MS

    private fun now() = clock() + clockOffsetMs

    /** 开一条链路：各链路自攒命令行；[guarded] 的链路（云端）不带密码前缀的命令一律拒绝。 */
    fun link(guarded: Boolean = false): ByteDevice {
        val pending = ByteArrayOutputStream()
        return ByteDevice { bytes ->
            bootloader?.let { return@ByteDevice it.feed(bytes) }
            synchronized(this) {
                val out = ByteArrayOutputStream()
                for (b in bytes) {
                    if (b != LF) { pending.write(b.toInt()); continue }
                    var line = pending.toByteArray()
                    pending.reset()
                    if (line.isNotEmpty() && line.last() == CR) line = line.copyOf(line.size - 1)
                    if (line.isNotEmpty()) out.write(handle(line, guarded))
                }
                out.toByteArray()
            }
        }
    }

    private fun handle(line: ByteArray, guarded: Boolean): ByteArray {
        val prefix = ChannelConfig.PREFIX.toByteArray()
        var body = line
        if (line.startsWith(prefix)) {
            val rest = line.copyOfRange(prefix.size, line.size)
            val pw = password.toByteArray()
            body = when {
                password.isEmpty() -> rest.copyOfRange(rest.indexOf('-'.code.toByte()).coerceAtLeast(0), rest.size)
                rest.startsWith(pw) -> rest.copyOfRange(pw.size, rest.size)
                else -> return text(listOf("error: wrong password"))
            }
        } else if (guarded) {
            return text(listOf("error: password required"))
        }
        if (body.startsWith("-send file ".toByteArray())) return text(sendFile(body))
        val cmd = String(body, Charsets.UTF_8).trim()
        cmd.after("-get raw record")?.let { return rawRecords(it) }
        cmd.after("-get file")?.let { return getFile(it) }
        return text(command(cmd))
    }

    private fun command(cmd: String): List<String> {
        cmd.after("-get status")?.let { return status() }
        cmd.after("-get datalogger name")?.let { return listOf(model) }
        cmd.after("-get os version")?.let { return listOf("Os version: $osVersion") }
        cmd.after("-get bt status")?.let {
            return listOf("Bt name: $model-${imei.takeLast(4)}", "Bt rf power: 4", "Bt conn interval: 20",
                "Bt power: ${POWER_MODES.getOrElse(btPower) { "$btPower" }}", "Bt state: ${if (btPower == 2) "off" else "advertising"}")
        }
        cmd.after("-set bt power")?.let { return it.toIntOrNull()?.let { m -> btPower = m; OK } ?: error("bad power mode") }
        // The signal, SIM and network lines are fixed text in this stub and read the same even
        // when the 4G power mode is off, whereas a real modem's signal and registration follow the
        // radio link.
        cmd.after("-get 4G status")?.let {
            return listOf("4G device power: ${POWER_MODES.getOrElse(mobilePower) { "$mobilePower" }}", "4G signal: 23",
                "4G SIM: ready", "4G network: registered")
        }
        cmd.after("-set 4G power")?.let { return it.toIntOrNull()?.let { m -> mobilePower = m; OK } ?: error("bad power mode") }
        cmd.after("-get time")?.let { return listOf(timeText(now())) }
        cmd.after("-set time")?.let { return setTime(it) }
        cmd.after("-set latitude")?.let { latitude = it; return OK }
        cmd.after("-set longitude")?.let { longitude = it; return OK }
        cmd.after("-set altitude")?.let { altitude = it; return OK }
        cmd.after("-set station name")?.let { stationName = it; return OK }
        cmd.after("-get base memory")?.let { return listOf("base memory: $BASE_MEMORY bytes") }
        cmd.after("-get free memory")?.let { return listOf("free memory: ${num(100.0 * (BASE_MEMORY - used()) / BASE_MEMORY)}%") }
        cmd.after("-get public list")?.let {
            return publicVars.mapIndexed { i, v -> "Public[$i,${v.name},${v.unit}]:${num(v.value)}" }
        }
        cmd.after("-get public values")?.let { return publicVars.map { "${it.name}=${num(it.value)}" } }
        cmd.after("-get var value")?.let { name ->
            return publicVars.firstOrNull { it.name.equals(name, true) }?.let { listOf("${it.name}=${num(it.value)}") }
                ?: error("no such variable $name")
        }
        cmd.after("-set var value")?.let { return setVar(it.substringBefore(','), it.substringAfter(',', "")) }
        cmd.after("-list table name")?.let { return listOf(tables.joinToString(",") { it.name }) }
        cmd.after("-get tables ms option")?.let { return tables.map { "${it.name}: ${if (it.msOption) 1 else 0}" } }
        cmd.after("-get table header")?.let { t ->
            return table(t)?.let { listOf((listOf("TIMESTAMP", "RECORD") + it.fields.map { f -> f.header }).joinToString(",")) } ?: noTable(t)
        }
        cmd.after("-get table datatype")?.let { t ->
            return table(t)?.let { listOf((HEADER_TYPES + it.fields.map { f -> f.type }).joinToString(",")) } ?: noTable(t)
        }
        cmd.after("-get table record length")?.let { t -> return table(t)?.let { listOf("record length: ${it.recordLength}") } ?: noTable(t) }
        cmd.after("-get number of record")?.let { t ->
            return table(t)?.let { listOf("number of record: ${maxRecord(it) - minRecord(it) + 1}") } ?: noTable(t)
        }
        cmd.after("-get min_record")?.let { t -> return table(t)?.let { listOf("min_record: ${minRecord(it)}") } ?: noTable(t) }
        cmd.after("-get max_record")?.let { t -> return table(t)?.let { listOf("max_record: ${maxRecord(it)}") } ?: noTable(t) }
        cmd.after("-get record")?.let { a ->
            val (t, start, n) = a.split(',').map { it.trim() } + listOf("", "")
            val table = table(t) ?: return noTable(t)
            val from = start.toIntOrNull()?.coerceAtLeast(minRecord(table)) ?: return error("bad arguments")
            return (from until from + (n.toIntOrNull() ?: 1)).filter { it <= maxRecord(table) }.map { asciiRow(table, it) }
        }
        cmd.after("-get latest record")?.let { a ->
            val table = table(a.substringBefore(',').trim()) ?: return noTable(a.substringBefore(','))
            val n = a.substringAfter(',', "1").trim().toIntOrNull() ?: 1
            val max = maxRecord(table)
            return (maxOf(max - n + 1, minRecord(table))..max).map { asciiRow(table, it) }
        }
        cmd.after("-list files")?.let {
            return listOf("File Name,Status,Size,Modified") +
                files.map { (name, f) -> "$name,${if (name == mainProgram && running) "running" else "stopped"},${f.bytes.size},${timeText(f.modified)}" }
        }
        cmd.after("-show files")?.let {
            return files.map { (name, f) -> "%-24s %-8s %8d  %s".format(name, if (name == mainProgram && running) "running" else "", f.bytes.size, timeText(f.modified)) }
        }
        if (caps.hasMainFileInfo) cmd.after("-get main file info")?.let {
            val name = mainProgram ?: return error("no main file")
            val bytes = files.getValue(name).bytes
            return listOf("file name: \"$name\"", "file length: ${bytes.size}", "file crc16: %04X".format(Crc16.modbus(bytes)))
        }
        cmd.after("-delete file")?.let { name ->
            files.remove(name) ?: return error("no such file $name")
            if (name == mainProgram) mainProgram = null
            return OK
        }
        cmd.after("-enable file")?.let { name ->
            if (name.isNotEmpty()) mainProgram = name.takeIf { it in files } ?: return error("no such file $name")
            if (mainProgram == null) return error("no main file")
            running = true
            return OK
        }
        cmd.after("-disable file")?.let { running = false; return OK }
        cmd.after("-mkfs")?.let { files.clear(); mainProgram = null; origin = now(); return OK }
        cmd.after("-reset")?.let { origin = now(); return OK }
        // These verbs are only acknowledged with ok in this stub and change no state; -reboot, for
        // example, leaves the clock, records and running program as they were, whereas on a device
        // a reboot restarts the logger.
        for (verb in listOf("-reboot", "-clear status", "-upload", "-logls", "-debug")) cmd.after(verb)?.let { return OK }
        return error("unknown command")
    }

    private fun status() = listOf(
        "Datalogger name: $model",
        "Station name: $stationName",
        "Os version: $osVersion",
        "Imei: $imei",
        "Time: ${timeText(now())}",
        "Running program: ${mainProgram?.takeIf { running } ?: "none"}",
        "Public var quantity: ${publicVars.size}",
        "Battery voltage: ${num(publicVars[0].value)} V",
        "Latitude: $latitude",
        "Longitude: $longitude",
        "Altitude: $altitude",
        "4G status: ${POWER_MODES.getOrElse(mobilePower) { "$mobilePower" }}",
        "Device MAC: C8:47:8C:${imei.takeLast(6).chunked(2).joinToString(":")}",
    )

    private fun setTime(text: String): List<String> {
        val set = runCatching { format().parse(text)!!.time }.getOrNull() ?: return error("bad time $text")
        val delta = set - now()
        clockOffsetMs += delta
        origin += delta
        return listOf("now: ${timeText(now())}")
    }

    private fun setVar(name: String, value: String): List<String> {
        val v = publicVars.firstOrNull { it.name.equals(name.trim(), true) } ?: return error("no such variable $name")
        v.value = value.trim().toDoubleOrNull() ?: return error("bad value $value")
        return OK
    }

    // ---- 记录 ----

    private fun table(name: String) = tables.firstOrNull { it.name.equals(name.trim(), true) }

    private fun maxRecord(t: Table) = if (t.intervalS == 0L) 0 else ((now() - origin) / (t.intervalS * 1000)).toInt() + 1

    private fun minRecord(t: Table) = maxOf(1, maxRecord(t) - CAPACITY + 1)

    private fun recordMs(t: Table, n: Int) = origin + (n - 1) * t.intervalS * 1000

    private fun values(t: Table, n: Int): List<Double> {
        val sec = recordMs(t, n) / 1000
        return t.fields.map { f -> BigDecimal(f.value(sec)).setScale(2, RoundingMode.HALF_UP).toDouble() }
    }

    private fun asciiRow(t: Table, n: Int) =
        (listOf(timeText(recordMs(t, n)), n.toString()) + values(t, n).map { num(it) }).joinToString(",")

    /** P2：每条记录 = CRC16(Modbus，覆盖其后全部字节) + msec u16 + sec u32 + 记录号 u32 + 各字段，小端。 */
    private fun rawRecords(args: String): ByteArray {
        if (!caps.hasRawRecord) return text(error("unknown command"))
        val (t, start, n) = args.split(',').map { it.trim() } + listOf("", "")
        val table = table(t) ?: return text(noTable(t))
        val from = start.toIntOrNull()?.coerceAtLeast(minRecord(table)) ?: return text(error("bad arguments"))
        val out = ByteArrayOutputStream()
        for (no in from until minOf(from + (n.toIntOrNull() ?: 1), maxRecord(table) + 1)) {
            val ms = recordMs(table, no)
            val sec = if (caps.usesLocalTimestamp) (ms + TimeZone.getDefault().getOffset(ms)) / 1000 else ms / 1000
            val b = ByteBuffer.allocate(table.recordLength).order(ByteOrder.LITTLE_ENDIAN)
            b.putShort(0).putShort((if (table.msOption) ms % 1000 else 0).toShort()).putInt(sec.toInt()).putInt(no)
            table.fields.zip(values(table, no)).forEach { (f, v) ->
                when (f.type) {
                    "INT4" -> b.putInt(v.toInt())
                    "FP8" -> b.putDouble(v)
                    else -> b.putFloat(v.toFloat())
                }
            }
            val rec = b.array()
            val crc = Crc16.modbus(rec, 2, rec.size)
            rec[0] = crc.toByte()
            rec[1] = (crc shr 8).toByte()
            out.write(rec)
        }
        return out.toByteArray()
    }

    // ---- 文件 ----

    private fun getFile(args: String): ByteArray {
        val parts = args.split(',').map { it.trim() }
        val f = files[parts[0]] ?: return text(error("no such file ${parts[0]}"))
        val offset = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, f.bytes.size) ?: 0
        val len = parts.getOrNull(2)?.toIntOrNull() ?: f.bytes.size
        return f.bytes.copyOfRange(offset, minOf(f.bytes.size, offset + len))
    }

    /** P3：`-send file name,offset,len,total,` + len 字节正文（换行已成 0x03）；收齐后成为主程序。 */
    private fun sendFile(line: ByteArray): List<String> {
        var commas = 0
        var i = "-send file ".length
        while (i < line.size && commas < 4) if (line[i++] == ','.code.toByte()) commas++
        val head = String(line, 11, i - 11, Charsets.UTF_8).split(',')
        val offset = head.getOrNull(1)?.toIntOrNull()
        val len = head.getOrNull(2)?.toIntOrNull()
        val total = head.getOrNull(3)?.toIntOrNull()
        if (commas < 4 || offset == null || len == null || total == null || offset + len > total || line.size - i != len) {
            return error("bad packet")
        }
        val name = head[0]
        val buf = if (offset == 0) ByteArray(total).also { uploads[name] = it } else uploads[name] ?: return error("no upload $name")
        line.copyInto(buf, offset, i, line.size)
        if (offset + len < total) return OK
        uploads.remove(name)
        files[name] = SimFile(buf, now())
        mainProgram = name
        running = true
        return OK + "program loaded"
    }

    private fun used() = tables.sumOf { (maxRecord(it) - minRecord(it) + 1L) * it.recordLength } + files.values.sumOf { it.bytes.size }

    // ---- 文本 ----

    private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private fun timeText(ms: Long) = format().format(Date(ms))

    private fun num(v: Double) = BigDecimal(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    private fun noTable(t: String) = error("no such table ${t.trim()}")

    private fun error(text: String) = listOf("error: $text")

    private fun text(lines: List<String>) = lines.joinToString("") { "$it\r\n" }.toByteArray(Charsets.UTF_8)

    /** 命令若是 [verb]（后跟空格或结尾）则返回其参数，否则 null。 */
    private fun String.after(verb: String): String? =
        if (startsWith(verb, true) && (length == verb.length || this[verb.length] == ' ')) substring(verb.length).trim() else null

    private fun ByteArray.startsWith(p: ByteArray) = size >= p.size && p.indices.all { this[it] == p[it] }

    private companion object {
        const val LF = '\n'.code.toByte()
        const val CR = '\r'.code.toByte()
        const val BASE_MEMORY = 16L * 1024 * 1024
        const val CAPACITY = 10_000
        const val HISTORY_MS = 2L * 24 * 3600 * 1000
        val OK = listOf("ok")
        val HEADER_TYPES = listOf("CRC16", "MSec", "Sec", "Long")
        val POWER_MODES = listOf("auto", "on", "off")
        val PROGRAM = """
            ' 示例程序：每分钟记录气温、湿度、雨量
            Public BattV, PTemp, SetPoint, Mode
            DataTable(Minute, 1, -1)
              Average(1, AirT, FP4, 0)
              Average(1, RH, FP4, 0)
              Totalize(1, Rain, FP4, 0)
            EndTable
            BeginProg
              Scan(1, Sec, 0, 0)
                CallTable Minute
              NextScan
            EndProg
        """.trimIndent()
    }
}
