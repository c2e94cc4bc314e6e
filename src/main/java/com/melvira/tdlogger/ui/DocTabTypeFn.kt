package com.melvira.tdlogger.ui

// Content type for the document tab list: all tabs share the same (null) type.
internal class DocTabTypeFn(
    private val items: List<ProgramDoc>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The document is read only so an out-of-range index throws here too, as in the key
        // function.
        items[i]
        return null
    }
}
