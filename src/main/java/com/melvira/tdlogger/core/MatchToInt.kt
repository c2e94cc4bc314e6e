/*
 * Parses a regex match's whole text to Int, null if non-numeric.
 */
package com.melvira.tdlogger.core

import kotlin.text.MatchResult

/** 匹配到的文本 → Int；无法解析时为 null。 */
internal object MatchToInt : (MatchResult) -> Int? {
    override fun invoke(it: MatchResult): Int? = it.value.toIntOrNull()
}
