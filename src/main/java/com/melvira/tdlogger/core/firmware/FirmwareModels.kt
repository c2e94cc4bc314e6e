/*
 * Canonicalizes firmware model names and extracts the model, version and compile date from file
 * names, device echo text and version strings, with no IO. adoptFromFile and fromEcho both go
 * through base(), so variant spellings of a known series compare and return as that series.
 */
package com.melvira.tdlogger.core.firmware

import com.melvira.tdlogger.core.protocol.FirmwareCaps
import java.util.Locale

/**
 * 固件型号处理工具（纯函数、无 IO）。
 *
 * 型号比较一律先经 [base] 规范化：已知系列（[KNOWN]）按前缀归并到系列名，
 * 其余型号保留规范化后的原样。
 */
object FirmwareModels {
    /** 已知的型号系列。比较总是先经 base() 规范化。 */
    val KNOWN = listOf("DL800", "DL300")

    /**
     * 规范型号。
     *
     * 去掉首尾空白，转为大写，删除所有非字母数字字符；
     * 若以已知系列开头则返回该系列名，否则返回规范化结果（为空时返回 null）。
     */
    fun base(model: String?): String? {
        if (model == null) return null
        // 规范化：修剪、转大写、删除非字母数字字符。
        val n = model.trim().uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "")
        // 以已知系列开头时归并到该系列。
        val canonical = KNOWN.firstOrNull { n.startsWith(it) }
        // KNOWN is scanned in list order and the first matching prefix wins; for example " dl-800x
        // " normalizes to DL800X and returns DL800.
        if (canonical != null) return canonical
        // 未知型号：直接返回规范形式。
        return n.ifEmpty { null }
    }

    /** 从固件文件名中找出包含的已知系列；找不到则为 null。 */
    fun fromFileName(name: String?): String? {
        if (name == null) return null
        val n = name.uppercase(Locale.ROOT)
        return KNOWN.firstOrNull { n.contains(it) }
    }

    /** 用户未手动选择且文件名中的型号与当前型号不同时，返回文件名中的型号；否则为 null。 */
    fun adoptFromFile(fileName: String?,
                      current: String?,
                      userPicked: Boolean,
                      ): String?
    {
        if (userPicked) return null
        val fromFile = fromFileName(fileName) ?: return null
        // Both sides are canonicalized, so a current model of dl800a and a file naming DL800 count
        // as the same, and nothing is adopted.
        return if (base(fromFile) == base(current)) null else fromFile
    }

    /** 在设备回显文本中查找型号（`DL` + 三位数字 + 可选字母），返回其规范形式。 */
    fun fromEcho(text: String?): String? {
        val re = Regex("DL\\d{3}[A-Z]?", RegexOption.IGNORE_CASE)
        // A null text or no DLnnn match gives null; for example "boot dl300b" finds DL300B, which
        // base() folds to DL300.
        val m = re.find(text?.uppercase(Locale.ROOT) ?: return null)?.value ?: return null
        return base(m)
    }

    /** 从名称中提取形如 `V<数字>.<数字>.<字母数字>` 的版本号。 */
    fun versionOf(name: String?): String? =
        name?.let { Regex("V\\d+\\.\\d+\\.[0-9A-Za-z]+", RegexOption.IGNORE_CASE).find(it)?.value }

    /** 版本号中的编译日期（yyyyMMdd 整数）；无法解析时为 null。 */
    fun compileDateOf(version: String?): Int? = FirmwareCaps.parseCompileDate(version)

    /** 显示形式「YYYY-MM-DD」；否则 null */
    fun dateOf(version: String?): String? {
        val d = FirmwareCaps.parseCompileDate(version) ?: return null
        val s = d.toString()
        // The yyyyMMdd integer is cut into four-, two- and two-digit slices and joined with
        // hyphens.
        return "${s.substring(0, 4)}-${s.substring(4, 6)}-${s.substring(6, 8)}"
    }
}
