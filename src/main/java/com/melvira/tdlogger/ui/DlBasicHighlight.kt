/*
 * Colors CRBasic source for a Compose text field without changing any character, which is why
 * filter can pair the styled text with an identity offset mapping. highlight walks the text once,
 * picks a token kind from the character at the current position, styles that token's span, and
 * jumps past it. Characters that start no token are stepped over one at a time. Identifier
 * matching ignores case because both the dictionaries and each scanned word are uppercased. The
 * last input and its result are kept between calls, so retyping-free recompositions reuse the
 * styled string.
 */
package com.melvira.tdlogger.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * 轻量级 CRBasic 语法高亮。实现为一个 VisualTransformation：只上色 AnnotatedString，
 * 保留原字符与偏移 1:1（所以不改缩进）。
 *
 * 着色范围：
 *  - 注释  ' 到行尾
 *  - 字符串 "…"（含换行前的闭合）
 *  - 十六进制  &HFF…
 *  - 数字（含小数/指数）
 *  - 指令 / 关键字 / 常量（仅标识符命中词典时上色）
 *
 * 缓存：相同文本直接复用上一次结果，避免每键击都重 tokenize。
 *
 * 词典由调用方注入 instructions/keywords/constants；instructions 为空时用最小内置兜底。
 */
class DlBasicHighlight(
    instructions: Collection<String> = emptyList(),
    keywords: Collection<String> = emptyList(),
    constants: Collection<String> = emptyList(),
    private val palette: Palette = Palette.light(),
) : VisualTransformation {
    /**
     * Theme palette for the Compose AnnotatedString output — uses [androidx.compose.ui.graphics.Color].
     */
    data class Palette(
        val instruction: Color,
        val keyword: Color,
        val constant: Color,
        val string: Color,
        val number: Color,
        val comment: Color,
    ) {
        companion object {
            /**
             * The light and dark palettes differ only in their colors, and the caller chooses one
             * by passing it to the constructor.
             */
            fun light() = Palette(
                instruction = Color(0xFF0B57A4),
                keyword = Color(0xFF7A1FA2),
                constant = Color(0xFF00695C),
                string = Color(0xFF2E7D32),
                number = Color(0xFFB45309),
                comment = Color(0xFF6E7F6E),
            )
            fun dark() = Palette(
                instruction = Color(0xFF79B8F5),
                keyword = Color(0xFFC792EA),
                constant = Color(0xFF5FD3C0),
                string = Color(0xFF9CD67A),
                number = Color(0xFFF0A94C),
                comment = Color(0xFF84948A),
            )
        }
    }

    /**
     * Only instructions falls back to FALLBACK when empty, while empty keywords or constants
     * simply never match. Uppercasing once here lets highlight do one hash lookup per word.
     */
    private val instructionSet = (if (instructions.isEmpty()) FALLBACK else instructions)
        .map { it.uppercase() }.toHashSet()
    private val keywordSet = keywords.map { it.uppercase() }.toHashSet()
    private val constantSet = constants.map { it.uppercase() }.toHashSet()

    /**
     * This is a single-entry cache, so any different text replaces the stored pair.
     */
    private var cachedSrc: String? = null
    private var cachedOut: AnnotatedString? = null

    /**
     * Only the plain characters are read, and any spans already on the input text are dropped from
     * the output.
     */
    override fun filter(text: AnnotatedString): TransformedText =
        TransformedText(highlight(text.text), OffsetMapping.Identity)

    private fun highlight(src: String): AnnotatedString {
        // A hit needs a stored result and equal text, and it returns the same AnnotatedString
        // instance.
        cachedOut?.let { if (src == cachedSrc) return it }
        if (src.isEmpty()) {
            val empty = AnnotatedString("")
            cachedSrc = src
            cachedOut = empty
            return empty
        }
        val b = AnnotatedString.Builder(src)
        val n = src.length
        var i = 0
        while (i < n) {
            val ch = src[i]
            when {
                // The comment span stops before the newline, so for "x ' a\ny" the styled range is
                // [2, 5).
                ch == '\'' -> {
                    var j = i
                    while (j < n && src[j] != '\n') j++
                    b.addStyle(SpanStyle(color = palette.comment, fontStyle = FontStyle.Italic), i, j)
                    i = j
                }
                // An unterminated string is colored only up to the line end, and the closing quote
                // is included only when it is found.
                ch == '"' -> {
                    var j = i + 1
                    while (j < n && src[j] != '"' && src[j] != '\n') j++
                    if (j < n && src[j] == '"') j++
                    b.addStyle(SpanStyle(color = palette.string), i, j)
                    i = j
                }
                // "&H" with no hex digits after it is still colored as two characters, and for
                // "&H1Fz" the span is [0, 4).
                ch == '&' && i + 1 < n && (src[i + 1] == 'H' || src[i + 1] == 'h') -> {
                    var j = i + 2
                    while (j < n && (src[j].isDigit() || src[j] in 'A'..'F' || src[j] in 'a'..'f')) j++
                    b.addStyle(SpanStyle(color = palette.number), i, j)
                    i = j
                }
                // Digits and dots are taken greedily, so "1.2.3" forms one number. The exponent
                // joins only if a digit follows the optional sign: "1.5E-3" spans [0, 6), while
                // "2e" stops before the e.
                ch.isDigit() || (ch == '.' && i + 1 < n && src[i + 1].isDigit()) -> {
                    var j = i
                    while (j < n && (src[j].isDigit() || src[j] == '.')) j++
                    if (j < n && (src[j] == 'e' || src[j] == 'E')) {
                        var k = j + 1
                        if (k < n && (src[k] == '+' || src[k] == '-')) k++
                        if (k < n && src[k].isDigit()) {
                            while (k < n && src[k].isDigit()) k++
                            j = k
                        }
                    }
                    b.addStyle(SpanStyle(color = palette.number), i, j)
                    i = j
                }
                // Trailing digits and underscores stay in the word, so "Var1" is looked up whole
                // and its 1 is not colored as a number.
                ch.isLetter() || ch == '_' -> {
                    var j = i
                    while (j < n && (src[j].isLetterOrDigit() || src[j] == '_')) j++
                    val word = src.substring(i, j).uppercase()
                    // The first matching set wins, in the order instruction, keyword, constant. An
                    // unmatched word stays unstyled but is still skipped as a whole.
                    when {
                        word in instructionSet ->
                            b.addStyle(SpanStyle(color = palette.instruction, fontWeight = FontWeight.Bold), i, j)
                        word in keywordSet ->
                            b.addStyle(SpanStyle(color = palette.keyword, fontWeight = FontWeight.Bold), i, j)
                        word in constantSet ->
                            b.addStyle(SpanStyle(color = palette.constant), i, j)
                    }
                    i = j
                }
                else -> i++
            }
        }
        val out = b.toAnnotatedString()
        cachedSrc = src
        cachedOut = out
        return out
    }

    /**
     * FALLBACK also holds control words such as If and Next, so without injected instructions
     * those words take the instruction color before keywordSet is checked.
     */
    private companion object {
        /** 最小内置指令词集（instructions 为空时兜底）。 */
        val FALLBACK = listOf(
            "DataTable", "DataInterval", "BeginProg", "EndProg", "EndTable", "Scan", "NextScan",
            "Public", "Dim", "Const", "Alias", "As", "Sample", "Average", "Maximum", "Minimum",
            "Totalize", "VoltSE", "VoltDiff", "BrHalf", "BrHalf3W", "BrFull", "BrFull6W",
            "PulseCount", "SDI12Recorder", "SerialOpen", "SerialOut", "SerialIn", "SerialFlush",
            "ModbusClient", "ModbusServer", "MQTTPublishTable",
            "If", "Then", "Else", "ElseIf", "EndIf", "For", "To", "Step", "Next", "Do", "While",
            "Wend", "Delay", "RealTime", "TimeIntoInterval", "IfTime", "Print", "Round",
            "Int", "Fix", "Abs", "Sqr", "Log",
        )
    }
}
