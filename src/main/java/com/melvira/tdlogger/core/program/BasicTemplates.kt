package com.melvira.tdlogger.core.program

import android.content.Context

/**
 * The model's basic table/structure templates (TemplateExample.DL300 / .DL800),
 * taken from the assets embedded in the app.
 * (If the asset can't be read or is empty, a plain template is used as a fallback.)
 */
object BasicTemplates {

    /**
     * Keyed by "DL300" or "DL800", so each kind is read and cleaned at most once, even when the
     * fallback was used.
     */
    private val cache = HashMap<String, String>()

    // The minimal template used when the asset can't be read.
    private const val FALLBACK = "'Program\n" +
        "Public Batt_Volt\n" +
        "Alias Batt_Volt = 电池电压 : Units Batt_Volt = 伏\n" +
        "\n" +
        "DataTable(table_1,-1)\n" +
        "  DataInterval(0,60,Sec)\n" +
        "  Sample(1,Batt_Volt,IEEE4)\n" +
        "EndTable\n" +
        "\n" +
        "BeginProg\n" +
        "  Scan(5,Sec)\n" +
        "    Battery(Batt_Volt)\n" +
        "\n" +
        "    CallTable table_1\n" +
        "  NextScan\n" +
        "EndProg"

    /** Returns the DL300 template if [model] contains "300", otherwise the DL800 one. */
    fun body(context: Context, model: String): String {
        val kind = baseOf(model)
        cache[kind]?.let { return it }
        // A missing asset, a read error or a blank file all yield FALLBACK instead of an
        // exception.
        val text = runCatching {
            context.assets.open("templates/TemplateExample.$kind")
                .use { String(it.readBytes(), Charsets.UTF_8) }
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: FALLBACK
        // Strip the BOM + CRLF/CR.
        val clean = text.removePrefix("\uFEFF")
            .replace("\r\n", "\n").replace('\r', '\n')
        cache[kind] = clean
        return clean
    }

    /**
     * Matching is case-insensitive: "dl300" gives DL300, and anything else, including an empty
     * model, gives DL800.
     */
    private fun baseOf(model: String): String =
        if (model.contains("300", ignoreCase = true)) "DL300" else "DL800"
}
