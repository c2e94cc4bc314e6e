package com.melvira.tdlogger.ui

import android.content.Context

/** Bundled privacy policy text (assets/), parsed into blocks for in-app rendering. */
object PrivacyPolicy {
    const val VERSION = 3

    const val EFFECTIVE = "2026-11-03"

    const val ASSET = "privacy_policy.md"

    /**
     * Filled by the first blocks() call and never cleared. The fallback text from a failed read is
     * cached as well.
     */
    private var cached: List<PolicyBlock>? = null

    /** Renderable blocks of the bundled policy; parsed once, then cached. */
    fun blocks(context: Context): List<PolicyBlock> =
        cached ?: renderable(parse(read(context))).also { cached = it }

    /**
     * Drops the document's leading title blocks: headings ending in 隐私政策 and version
     * lines starting with "版本 v". Only blocks before the first other block are dropped;
     * everything after that is kept as is.
     */
    fun renderable(parsed: List<PolicyBlock>): List<PolicyBlock> =
        parsed.dropWhile { b ->
            (b is PolicyBlock.Heading && b.text.endsWith("隐私政策")) ||
                (b is PolicyBlock.Paragraph && b.text.startsWith("版本 v"))
        }

    fun read(context: Context): String =
        runCatching {
            // Any failure opening or reading the asset returns the fallback message instead of
            // throwing. That message parses into a single paragraph.
            context.assets.open(ASSET).bufferedReader().use { it.readText() }
        }.getOrDefault("隐私政策文本读取失败。请重新安装最新版本，或联系我们索取文本。")

    // Minimal markdown subset tailored to our own document: # / ## headings, "- " bullets,
    // 2-space-indented lines continuing the previous line, blank lines separating paragraphs.
    fun parse(text: String): List<PolicyBlock> {
        val out = mutableListOf<PolicyBlock>()
        val para = StringBuilder()

        fun flush() {
            val t = para.toString().trim()
            if (t.isNotEmpty()) out += PolicyBlock.Paragraph(t)
            para.setLength(0)
        }

        for (raw in text.lines()) {
            // Only trailing spaces are removed, so leading indentation survives for the
            // continuation check.
            val line = raw.trimEnd()
            when {
                line.isBlank() -> flush()
                line.startsWith("## ") -> {
                    flush(); out += PolicyBlock.Heading(line.removePrefix("## ").trim())
                }
                line.startsWith("# ") -> {
                    flush(); out += PolicyBlock.Heading(line.removePrefix("# ").trim())
                }
                line.startsWith("- ") -> {
                    flush(); out += PolicyBlock.Bullet(line.removePrefix("- ").trim())
                }
                // Indented continuation: appended directly to the paragraph, without a separator.
                line.startsWith("  ") && para.isNotEmpty() -> {
                    para.append(line.trim())
                }
                else -> {
                    // Unindented lines in a row keep their line breaks, while indented ones join
                    // without one: "a", "  b", "c" gives "ab\nc".
                    if (para.isNotEmpty()) para.append('\n')
                    para.append(line.trim())
                }
            }
        }
        // Emits the last paragraph when the text does not end with a blank line.
        flush()
        return out
    }
}

/** One block of the parsed policy text. */
sealed class PolicyBlock {
    abstract val text: String
    data class Heading(override val text: String) : PolicyBlock()
    data class Paragraph(override val text: String) : PolicyBlock()
    data class Bullet(override val text: String) : PolicyBlock()
}
