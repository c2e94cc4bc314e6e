/*
 * Strips STX/ETX runs from both ends of terminal lines, so a line made only of those characters
 * counts as blank.
 */
package com.melvira.tdlogger.core.protocol

/**
 * 终端返回行清洗：去掉两端的 STX/ETX 控制字符。
 */
object ResponseLine {
    private const val STX = '\u0002'
    private const val ETX = '\u0003'

    /** 去掉两端的 STX/ETX，剩下的就是真正内容。 */
    fun clean(raw: String): String = raw.trim(STX, ETX)

    fun isBlank(raw: String): Boolean = clean(raw).isEmpty()
}
