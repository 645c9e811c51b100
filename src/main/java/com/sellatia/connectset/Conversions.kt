package com.sellatia.connectset

import java.math.BigDecimal
import java.math.RoundingMode

// Each byte as one character, e.g. an NDEF record's bytes or a sensor's text packet.
fun toAscii(bytes: ByteArray): String = String(bytes, Charsets.ISO_8859_1)

// Upper-case hex bytes separated by spaces, e.g. "41 0D 0A".
fun toHexString(bytes: ByteArray): String = bytes.joinToString(" ") { "%02X".format(it) }

// Rounds half up to the given number of decimals, e.g. round(3.256, 2) is 3.26.
fun round(value: Double, decimals: Int): Double =
    BigDecimal(value.toString()).setScale(decimals, RoundingMode.HALF_UP).toDouble()
