package hydraulic.utils.grabbag

import net.jpountz.xxhash.XXHashFactory

private val hash64 = XXHashFactory.fastestJavaInstance().hash64()

/** The XXH64 hash (seed 0) of these bytes. */
fun ByteArray.xxhash64(): ULong = hash64.hash(this, 0, size, 0).toULong()
