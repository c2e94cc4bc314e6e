package com.melvira.tdlogger.ui

/** One line in the serial terminal view; [tx] marks sent data. */
internal data class SerialLine(
    val at: Long,
    val tx: Boolean,
    val bytes: ByteArray,
    val text: String,
    val open: Boolean = false,
) {
    // Lines are compared by identity, not by content.
    override fun equals(other: Any?): Boolean = this === other

    /**
     * Must stay consistent with the identity equals, so two lines with equal content still hash
     * apart.
     */
    override fun hashCode(): Int = System.identityHashCode(this)
}
