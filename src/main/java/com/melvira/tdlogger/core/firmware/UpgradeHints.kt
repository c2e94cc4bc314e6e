package com.melvira.tdlogger.core.firmware

import com.melvira.tdlogger.core.protocol.FirmwareCaps

/** Matches learned boundaries against the versions/dates of a particular device. */
object UpgradeHints {

    /** A boundary as a number for comparison: the compile date taken from the text. */
    fun boundary(text: String?): Int? {
        // Null or blank text yields null without calling the parser.
        val t = text?.trim().orEmpty()
        if (t.isEmpty()) return null
        return FirmwareCaps.parseCompileDate(t)
    }

    /** Build date of a version: from the version string, or else from the publication date. */
    fun versionDate(version: String?, publishedAt: String? = null): Int? =
        FirmwareCaps.parseCompileDate(version) ?: isoDate(publishedAt)

    fun isoDate(text: String?): Int? {
        // Uses find, not a whole-string match, so the first yyyy-MM-dd anywhere in the text is
        // taken and anything around it is ignored.
        val m = Regex("(\\d{4})-(\\d{2})-(\\d{2})").find(text?.trim().orEmpty()) ?: return null
        val (y, mo, d) = m.destructured
        val month = mo.toIntOrNull() ?: return null
        val day = d.toIntOrNull() ?: return null
        if (month !in 1..12 || day !in 1..31) return null
        // Packs the date as yyyyMMdd, so integer order follows date order. Month 3, day 7 adds
        // 307.
        return y.toInt() * 10000 + month * 100 + day
    }

    data class Match(val hint: FirmwareHint, val assumed: Boolean)

    /**
     * Whether a hint applies to the pair (source → target). If the hint has a boundary
     * but the date it needs could not be determined, the match counts as assumed.
     */
    fun match(
        hint: FirmwareHint,
        sourceVersion: String?,
        targetVersion: String?,
        sourcePublishedAt: String? = null,
        targetPublishedAt: String? = null,
    ): Match? {
        val s = versionDate(sourceVersion, sourcePublishedAt)
        val t = versionDate(targetVersion, targetPublishedAt)
        var assumed = false
        val fromBefore = hint.fromBefore
        if (fromBefore != null) {
            // A null source date does not reject the hint. fromBefore is exclusive, so a source
            // date equal to it fails.
            if (s == null) assumed = true
            else if (s >= fromBefore) return null
        }
        val toAtLeast = hint.toAtLeast
        if (toAtLeast != null) {
            // toAtLeast is inclusive, so a target date equal to the boundary passes.
            if (t == null) assumed = true
            else if (t < toAtLeast) return null
        }
        /**
         * An unknown date makes the match assumed only when hint.hasBoundary is also true;
         * otherwise the match is reported as certain.
         */
        return Match(hint, hint.hasBoundary && assumed)
    }

    /** All hints that apply to the pair (source → target). */
    fun applicable(
        modelHints: List<FirmwareHint>,
        versionHints: List<FirmwareHint>,
        sourceVersion: String?,
        targetVersion: String?,
        sourcePublishedAt: String? = null,
        targetPublishedAt: String? = null,
    ): List<Match> = (modelHints + versionHints).mapNotNull { hint ->
        match(hint, sourceVersion, targetVersion, sourcePublishedAt, targetPublishedAt)
    }
}
