/*
 * Holds the fixed menu of collector commands: a flat list of CommandSpec entries, each tagged with
 * one of four group names, plus the order of those groups. Command text here is a template with
 * angle-bracket placeholders such as <table>, in the shapes CollectorCommands builds, not a
 * sendable string. Entries belong to a group only by exact string equality between an entry's
 * group and a name in groups, so both sides use the shared constants below.
 */
package com.melvira.tdlogger.core.protocol

/**
 * Commands listed in the UI, grouped.
 */
object CommandCatalog {

    /**
     * Entries in all and the list in groups reference these same constants, so changing a value
     * here changes both sides together.
     */
    const val GROUP_SYSTEM = "系统"
    const val GROUP_DATA = "数据"
    const val GROUP_FILE = "文件"
    const val GROUP_LOG = "日志"

    /**
     * Entries keep declaration order. Both the table commands and the Public/memory commands use
     * GROUP_DATA, so that group holds 16 entries.
     */
    val all: List<CommandSpec> = listOf(
        // ---- System ----
        CommandSpec(GROUP_SYSTEM, "-get status", "设备状态总表：时间、电压、程序、表结构"),
        CommandSpec(GROUP_SYSTEM, "-get 4G status", "4G 模组：信号、SIM、注网、IP、通道"),
        CommandSpec(GROUP_SYSTEM, "-get bt status", "蓝牙模组参数与连接状态"),
        CommandSpec(GROUP_SYSTEM, "-get time", "读取采集器时间"),
        CommandSpec(GROUP_SYSTEM, "-set time <yyyy-MM-dd HH:mm:ss>", "同步时间，参数可用空格、短横线、冒号"),
        CommandSpec(GROUP_SYSTEM, "-reboot", "重启采集器"),
        CommandSpec(GROUP_SYSTEM, "-clear status", "只复位运行状态，不清数据"),
        CommandSpec(GROUP_SYSTEM, "-upload", "立即上传数据"),

        // ---- Data tables ----
        CommandSpec(GROUP_DATA, "-list table name", "列出全部数据表"),
        CommandSpec(GROUP_DATA, "-get table header <table>", "字段定义（表头）"),
        CommandSpec(GROUP_DATA, "-get table datatype <table>", "字段数据类型与字节数"),
        CommandSpec(GROUP_DATA, "-get table record length <table>", "单条记录的字节长度"),
        CommandSpec(GROUP_DATA, "-get number of record <table>", "记录总条数"),
        CommandSpec(GROUP_DATA, "-get min_record <table>", "最小记录号"),
        CommandSpec(GROUP_DATA, "-get max_record <table>", "最大记录号"),
        CommandSpec(GROUP_DATA, "-get tables ms option", "各表是否需要毫秒字段"),
        CommandSpec(GROUP_DATA, "-get record <table>,<record>,<quantity>", "按记录号读 ASCII 记录"),
        CommandSpec(GROUP_DATA, "-get latest record <table>,<quantity>", "读最新的若干条记录"),
        CommandSpec(GROUP_DATA, "-get raw record <table>,<record>,<quantity>", "读二进制记录（HEX 流）"),
        CommandSpec(GROUP_DATA, "-f record <table>,<record>,<quantity>", "按当前程序强制转换 Flash 旧数据"),

        // ---- Public / memory ----
        CommandSpec(GROUP_DATA, "-get public values", "全部 Public 变量的值"),
        CommandSpec(GROUP_DATA, "-get public list", "Public 变量的名称、单位、值"),
        CommandSpec(GROUP_DATA, "-get base memory", "总数据存储空间"),
        CommandSpec(GROUP_DATA, "-get free memory", "可用存储百分比"),

        // ---- File ----
        CommandSpec(GROUP_FILE, "-show files", "文件列表（定宽对齐）"),
        CommandSpec(GROUP_FILE, "-get main file info", "当前运行程序的文件名、长度、校验"),
        CommandSpec(GROUP_FILE, "-delete file <file_name>", "删除文件"),

        // ---- Log ----
        CommandSpec(GROUP_LOG, "-logls <0|1|3|4|6|7>", "设置全部模块日志等级"),
        CommandSpec(GROUP_LOG, "-logls <module>,<level>", "设置单个模块（system/sdi12/4G/rs485/lora/rs232）"),
        CommandSpec(GROUP_LOG, "-debug on", "全部模块开到 Status"),
        CommandSpec(GROUP_LOG, "-debug off", "关闭全部日志"),
    )

    /**
     * This list sets the group order. A new group constant used in all must also be added here to
     * appear among the groups.
     */
    val groups: List<String> = listOf(GROUP_SYSTEM, GROUP_DATA, GROUP_FILE, GROUP_LOG)
}
