package hydraulic.factory.tasks

import java.nio.file.Path

/** Something with a file or directory a user can get, e.g. copied into the output directory by `make`. */
interface Gettable {
    /**
     * May throw until the file exists, as a cached task's does before it is built.
     */
    val pathToGet: Path
}
