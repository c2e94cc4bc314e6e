package com.melvira.tdlogger.core.protocol

import java.util.Calendar
import java.util.Locale

/**
 * Kolektör komut üreticileri.
 */
object CollectorCommands {

    // ---- Sistem ----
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

    /** Koordinat/rakım/istasyon adı; değer olduğu gibi eklenir. */
    fun setLatitude(value: String) = "-set latitude $value"
    /**
     * Values are appended verbatim, with no quoting, trimming or number formatting.
     */
    fun setLongitude(value: String) = "-set longitude $value"
    fun setAltitude(value: String) = "-set altitude $value"
    fun setStationName(name: String) = "-set station name $name"

    /** Boş alanlar atlanır: `-set bt [name][,rf][,conn][,sleep][,pin]`. */
    fun setBluetooth(name: String? = null, rfPower: Int? = null, connInterval: Int? = null,
                     sleepEnable: Int? = null, pinCode: String? = null): String {
        // Nulls are dropped rather than left as empty slots, so only the remaining order places
        // each value; rfPower = 4 alone gives "-set bt 4".
        val parts = listOfNotNull(name, rfPower?.toString(), connInterval?.toString(),
            sleepEnable?.toString(), pinCode)
        // With every argument null, the bare "-set bt" is sent without a trailing space.
        return if (parts.isEmpty()) "-set bt" else "-set bt " + parts.joinToString(",")
    }

    /** Log seviyesini ayarlar: `-logls <module>,<level>` (module null / boş = tüm modüller). level: 0/1/3/4/6/7. */
    fun setLogLevel(module: String?, level: Int) =
        "-logls " + (if (module.isNullOrBlank()) "" else "$module,") + level

    /** `-debug on` / `-debug off`. */
    fun debug(on: Boolean) = if (on) "-debug on" else "-debug off"

    // ---- Veri ----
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

    /** Public değişkenlerin değerleri. */
    fun publicValues() = "-get public values"

    /** Public değişken listesi. */
    fun publicList() = "-get public list"

    /** Tek bir değişkenin değeri. */
    fun getVarValue(name: String) = "-get var value $name"

    /** Bir değişkene değer yazar: `-set var value <name>,<value>`. */
    fun setVarValue(name: String, value: String) = "-set var value $name,$value"

    fun baseMemory() = "-get base memory"
    fun freeMemory() = "-get free memory"

    // ---- Dosya ----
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
    /** `-enable file [name]` — ad boşsa adsız gönderilir. */
    fun enableFile(fileName: String? = null) =
        if (fileName.isNullOrBlank()) "-enable file" else "-enable file $fileName"
    fun disableFile() = "-disable file"
}
