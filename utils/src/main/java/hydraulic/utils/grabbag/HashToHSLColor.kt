package hydraulic.utils.grabbag

/**
 * A color derived from the hash of [o]: hue in [0, 360), saturation and lightness in [0, 1],
 * chosen so that white text stays readable on it.
 */
fun hashToHSLColor(o: Any?): Triple<Double, Double, Double> {
    val h = (o?.hashCode() ?: 0).toLong() and 0xFFFFFFFFL
    return Triple((h % 360).toDouble(), 0.45 + (h / 360 % 30) / 100.0, 0.30 + (h / 10800 % 15) / 100.0)
}
