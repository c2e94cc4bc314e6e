/*
 * Renders each byte as two uppercase hex digits, so -1 gives FF.
 */
package com.melvira.tdlogger.ui

object HexLabelFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02X".format(byte)
}
