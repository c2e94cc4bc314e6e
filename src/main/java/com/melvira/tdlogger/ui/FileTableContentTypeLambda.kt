package com.melvira.tdlogger.ui

// Reads the row at the index and reports no content type for it
private class FileTableContentTypeLambda(
    private val items: List<kotlin.Any?>
) : (kotlin.Int) -> Any? {
    /**
     * Every row reports the same null type, so row layouts can be reused across rows.
     */
    override operator fun invoke(index: kotlin.Int): Any? {
        items[index]
        return null
    }
}
