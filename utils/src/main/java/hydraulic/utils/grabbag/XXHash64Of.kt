package hydraulic.utils.grabbag

/** The XXH64 hash (seed 0) of [bytes]. */
fun xxhash64(bytes: ByteArray): ULong = bytes.xxhash64()
