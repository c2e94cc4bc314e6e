package com.melvira.tdlogger.core.firmware

/**
 * The stages an update goes through.
 *
 * [HANDSHAKE] is the stretch spent waiting for the device to answer.
 */
enum class FlashPhase(val label: String) {
    /**
     * Listed in the order an update runs, from opening the port to completion.
     */
    OPEN("打开串口"),
    HANDSHAKE("等待设备应答"),
    ERASE("擦除程序"),
    START("开始传输"),
    DATA("写入固件"),
    FINISH("收尾"),
    VERIFY("确认启动"),
    DONE("完成"),
}
