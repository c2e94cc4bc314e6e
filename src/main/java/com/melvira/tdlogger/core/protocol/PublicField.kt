/*
 * Splits a field description into alias, name and unit. It tries the parenthesized form first,
 * then the space-separated form, and otherwise takes the whole string as the name. name and unitOf
 * just read the result of parse; unitOf also blanks a "(null)" unit.
 */
package com.melvira.tdlogger.core.protocol

/**
 * 公共字段描述串的别名/名称/单位解析。
 *
 * 支持两种形态：
 *   - 括号形：`alias(name unit)`，括号内不能全是数字
 *   - 空格形：`name unit`，第二部分须像单位（短、无空白）
 * 都不匹配时整串作为名称。
 */
object PublicField {

    data class Parsed(val alias: String, val name: String, val unit: String)

    fun parse(raw: String): Parsed {
        /**
         * Spaces, then quotes, then spaces again are stripped, so ` "Temp C" ` becomes `Temp C`.
         */
        val s = raw.trim().trim('"').trim()
        if (s.isEmpty()) return Parsed("", "", "")
        // 括号形：alias(name unit)
        val lb = s.indexOf('('); val rb = s.lastIndexOf(')')
        /**
         * lb > 0 requires text before the parenthesis, so a string that starts with `(` skips this
         * form.
         */
        if (lb > 0 && rb > lb) {
            val aliasName = s.substring(0, lb).trim()
            val inner = s.substring(lb + 1, rb).trim()
            // 括号内全是数字时不按此形解析
            if (inner.isNotEmpty() && !inner.all { it.isDigit() }) {
                val name = inner.substringBefore(' ').trim()
                if (name.isNotEmpty()) {
                    // With no space inside the parentheses, the unit is empty, so `A(Temp)` gives
                    // name Temp and an empty unit.
                    val unit = inner.substringAfter(' ', "").trim()
                    return Parsed(aliasName, name, unit)
                }
            }
        }
        // 空格形：name unit
        val sp = s.indexOf(' ')
        if (sp > 0) {
            val name = s.substring(0, sp).trim()
            val unit = s.substring(sp + 1).trim()
            // The unit is everything after the first space, so for `Air temp C` the part `temp C`
            // fails looksLikeUnit and the whole string becomes the name.
            if (name.isNotEmpty() && looksLikeUnit(unit)) return Parsed("", name, unit)
        }
        return Parsed("", s, "")
    }

    /** 显示名。 */
    fun name(raw: String): String = parse(raw).name

    /** 单位（无则空串；`(null)` 视为空）。 */
    fun unitOf(raw: String): String {
        val u = parse(raw).unit
        return if (u.isEmpty() || u.equals("(null)", true)) "" else u
    }

    /** 是否像单位（非空、不超过 6 个字符、无空白）。 */
    private fun looksLikeUnit(s: String): Boolean =
        s.isNotEmpty() && s.length <= 6 && s.none { it.isWhitespace() }
}
