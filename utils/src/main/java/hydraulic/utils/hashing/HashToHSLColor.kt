package hydraulic.utils.hashing

import java.security.MessageDigest

/**
 * A color derived from a SHA-256 of the text, so that the same text gets the same color on every
 * run: hue in [0, 360), saturation and lightness in [0, 1].
 */
fun String.hashToHSLColor(): Triple<Double, Double, Double> {
    val d = MessageDigest.getInstance("SHA-256").digest(toByteArray())
    fun u(i: Int) = d[i].toInt() and 0xFF
    return Triple((u(0) * 256 + u(1)) % 360.0, 0.5 + u(2) / 255.0 * 0.3, 0.4 + u(3) / 255.0 * 0.2)
}
