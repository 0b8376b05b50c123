package hydraulic.conveyor.mac

import java.nio.file.Path
import java.text.Normalizer
import kotlin.io.path.invariantSeparatorsPathString

/** [p] with `/` separators, in the decomposed Unicode form (NFD) HFS+ stores names in. */
fun normalizeForHFSPlus(p: Path): String = Normalizer.normalize(p.invariantSeparatorsPathString, Normalizer.Form.NFD)
