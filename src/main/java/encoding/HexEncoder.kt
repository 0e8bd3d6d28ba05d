package encoding

/**
 * Writes bytes as two-digit hex values.
 */
object HexEncoder {
    /** Joins the bytes' hex values with [separator], e.g. 0xab, 0x01 -> "ab:01" for ":". */
    fun toHex(bytes: ByteArray, separator: String): String =
        bytes.joinToString(separator) { "%02x".format(it.toInt() and 0xff) }
}
