package hydraulic.diskcache

import hydraulic.utils.concurrency.safeParallelStream
import java.nio.file.Path
import java.util.stream.Stream
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

/** [flatMap] function to list the entries directly inside the passed subdirectory. */
internal val AllEntryPathsExpander = { subDirectory: Path ->
  if (subDirectory.isDirectory()) {
    // Only directories are listed; a plain file in the cache root maps to an empty stream instead
    // of failing.
    safeParallelStream(subDirectory.listDirectoryEntries())
  } else Stream.empty()
}
