package hydraulic.app.impl

import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Path
import org.jline.builtins.Less
import org.jline.builtins.Options
import org.jline.builtins.Source
import org.jline.terminal.TerminalBuilder

/**
 * Launches the `less` pager to display the contents provided by the given [block].
 *
 * @param title the title to display in the status line
 * @param fromEnd whether to open the pager at the end of the contents
 * @param clearOnExit whether the screen is cleared when the pager quits (false keeps it visible)
 * @param forceColors whether ANSI colors in the contents are always shown
 * @param showLineNumbers whether to show line numbers on the left side
 * @param wrapLines whether to enable line-wrapping
 * @param block the block used to generate the contents to display
 */
fun pager(
    title: String = "File",
    fromEnd: Boolean = false,
    showLineNumbers: Boolean = false,
    wrapLines: Boolean = false,
    clearOnExit: Boolean = true,
    forceColors: Boolean = false,
    block: (BufferedWriter) -> Unit
) {
    // Content is written to a temp file first because Less reads from a Source, not from the
    // writer block.
    TerminalBuilder.builder().apply { if (forceColors) type("xterm-256color") }.build().use { terminal ->
        val tmpFile = File.createTempFile("tmp-pager", null)
        try {

            // The writer uses the terminal's encoding so the pager decodes the bytes the same way.
            with(
                FileOutputStream(tmpFile)
                    .writer(terminal.encoding())
                    .buffered()
            ) {
                use {
                    // use closes the writer, which flushes everything to the file before Less
                    // reads it.
                    block(this)
                }
            }

            // -S chops long lines instead of wrapping them and -N numbers lines. --no-init leaves
            // the pager's output on screen after quitting.
            val options = Options.compile(Less.usage()).parse(
                listOfNotNull(
                        if (!wrapLines) "-S" else null,
                        if (!showLineNumbers) null else "-N",
                        if (clearOnExit) null else "--no-init"
                    )
            )

            val inputStreamSource =
                object : Source {
                    // Shown in the status line.
                    override fun getName(): String = title

                    // A new stream each time: the pager closes the one it read when it opens its
                    // help page, and opens the source again on the way back.
                    override fun read(): InputStream = FileInputStream(tmpFile)

                    // Null means the line count is unknown to the pager.
                    override fun lines(): Long? = null
                }

            // Opening at the end shows the last screenful of lines first.
            val lineCount = if (fromEnd) tmpFile.useLines { lines -> lines.count() } else 0
            // Example: with 100 lines and a 25-row terminal, the view starts at index 76. That
            // shows the last 24 lines and leaves one row for the status line.
            object : Less(terminal, Path.of("."), options) {
                override fun openSource() {
                    super.openSource()
                    // maxOf keeps a file that fits on one screen at its first line.
                    if (fromEnd) firstLineToDisplay = maxOf(0, lineCount - (terminal.height - 1))
                }
            }.run(mutableListOf<Source>(inputStreamSource))
        } finally {
            // The temp file is deleted even if the block or the pager throws.
            tmpFile.delete()
        }
    }
}
