package com.melvira.tdlogger.ui

private class FileTableKeyLambda(
    private val key: (index: kotlin.Int, item: kotlin.Any?) -> kotlin.Any,
    private val items: List<kotlin.Any?>
) : (kotlin.Int) -> Any? {
    /**
     * Throws when index is outside items.
     */
    override operator fun invoke(index: kotlin.Int): Any? = key.invoke(index, items[index])
}
