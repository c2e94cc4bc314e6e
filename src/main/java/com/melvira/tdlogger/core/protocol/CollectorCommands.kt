package com.melvira.tdlogger.core.protocol

import java.util.Calendar
import java.util.Locale

/**
 * Builders for collector commands.
 */
object CollectorCommands {

    // ---- System ----
    fun status() = "-get status"
    fun dataloggerName() = "-get datalogger name"
    fun osVersion() = "-get os version"
    fun btStatus() = "-get bt status"
    fun mobileStatus() = "-get 4G status"
    fun getTime() = "-get time"

    /**
     * `-set time <yyyy-MM-dd HH:mm:ss>`
     */
    fun setTime(calendar: Calendar = Calendar.getInstance()): String =
        String.format(Locale.US, "-set time %04d-%02d-%02d %02d:%02d:%02d",
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND))

    fun reboot() = "-reboot"
    fun reset() = "-reset"
    fun clearStatus() = "-clear status"
    fun upload() = "-upload"
    /**
     * mode is sent as its decimal text with no range check.
     */
    fun set4GPower(mode: Int) = "-set 4G power $mode"
    /** 蓝牙模块电源：`-set bt power <mode>`，模式同 4G（1 加电，2 断电）。 */
    fun setBtPower(mode: Int) = "-set bt power $mode"

    /** Coordinates/altitude/station name; the value is appended as is. */
    fun setLatitude(value: String) = "-set latitude $value"
    /**
     * Values are appended verbatim, with no quoting, trimming or number formatting.
     */
    fun setLongitude(value: String) = "-set longitude $value"
    fun setAltitude(value: String) = "-set altitude $value"
    fun setStationName(name: String) = "-set station name $name"

    /** Empty fields are skipped: `-set bt [name][,rf][,conn][,sleep][,pin]`. */
    fun setBluetooth(name: String? = null, rfPower: Int? = null, connInterval: Int? = null,
                     sleepEnable: Int? = null, pinCode: String? = null): String {
        // Nulls are dropped rather than left as empty slots, so only the remaining order places
        // each value; rfPower = 4 alone gives "-set bt 4".
        val parts = listOfNotNull(name, rfPower?.toString(), connInterval?.toString(),
            sleepEnable?.toString(), pinCode)
        // With every argument null, the bare "-set bt" is sent without a trailing space.
        return if (parts.isEmpty()) "-set bt" else "-set bt " + parts.joinToString(",")
    }

    /** Sets the log level: `-logls <module>,<level>` (module null / empty = all modules). level: 0/1/3/4/6/7. */
    fun setLogLevel(module: String?, level: Int) =
        "-logls " + (if (module.isNullOrBlank()) "" else "$module,") + level

    /** `-debug on` / `-debug off`. */
    fun debug(on: Boolean) = if (on) "-debug on" else "-debug off"

    // ---- Data ----
    fun listTableNames() = "-list table name"
    /**
     * Table names are appended verbatim; none of these builders escape spaces or commas inside a
     * name.
     */
    fun tableHeader(table: String) = "-get table header $table"
    fun tableDatatype(table: String) = "-get table datatype $table"
    fun tableRecordLength(table: String) = "-get table record length $table"
    fun tablesMsOption() = "-get tables ms option"
    fun numberOfRecord(table: String) = "-get number of record $table"
    fun minRecord(table: String) = "-get min_record $table"
    fun maxRecord(table: String) = "-get max_record $table"
    /**
     * Arguments are joined by commas without spaces; record("t1", 5, 10) gives "-get record
     * t1,5,10".
     */
    fun record(table: String, record: Int, quantity: Int) = "-get record $table,$record,$quantity"
    fun latestRecord(table: String, quantity: Int) = "-get latest record $table,$quantity"
    fun rawRecord(table: String, record: Int, quantity: Int) = "-get raw record $table,$record,$quantity"
    /**
     * Takes the same arguments as record(), under the "-f record" verb.
     */
    fun forceRecord(table: String, record: Int, quantity: Int) = "-f record $table,$record,$quantity"

    /** Values of the Public variables. */
    fun publicValues() = "-get public values"

    /** List of the Public variables. */
    fun publicList() = "-get public list"

    /** Value of a single variable. */
    fun getVarValue(name: String) = "-get var value $name"

    /** Writes a value to a variable: `-set var value <name>,<value>`. */
    fun setVarValue(name: String, value: String) = "-set var value $name,$value"

    fun baseMemory() = "-get base memory"
    fun freeMemory() = "-get free memory"

    // ---- File ----
    fun mkfs() = "-mkfs"
    /**
     * This is a different verb from listFiles(); only "-show files" appears in CommandCatalog.
     */
    fun showFiles() = "-show files"
    fun listFiles() = "-list files"
    fun mainFileInfo() = "-get main file info"
    /**
     * getFile("x", 0, 256) gives "-get file x,0,256".
     */
    fun getFile(fileName: String, offset: Int, bytes: Int) = "-get file $fileName,$offset,$bytes"
    /**
     * The trailing comma is part of the header; sendFileHeader("a", 0, 512, 2048) gives "-send
     * file a,0,512,2048,".
     */
    fun sendFileHeader(fileName: String, offset: Int, length: Int, total: Int) =
        "-send file $fileName,$offset,$length,$total,"
    fun deleteFile(fileName: String) = "-delete file $fileName"
    /** `-enable file [name]` — with an empty name it is sent without one. */
    fun enableFile(fileName: String? = null) =
        if (fileName.isNullOrBlank()) "-enable file" else "-enable file $fileName"
    fun disableFile() = "-disable file"
}
