package com.melvira.tdlogger.ui

// Item key for the document tab list: delegates to the caller's key with the index and its document.
internal class DocTabKeyFn(
    private val key: (Int, ProgramDoc) -> Any,
    private val items: List<ProgramDoc>,
) : (Int) -> Any {
    /**
     * Throws if i is outside items; LazyList requires keys to be unique across tabs.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
