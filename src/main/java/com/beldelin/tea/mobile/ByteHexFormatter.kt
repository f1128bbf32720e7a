/*
 * Formats one byte as two lowercase hex digits, e.g. -1 gives "ff".
 */
package com.beldelin.tea.mobile

internal object ByteHexFormatter : (Byte) -> CharSequence { override fun invoke(p1: Byte): CharSequence = "%02x".format(p1) }
