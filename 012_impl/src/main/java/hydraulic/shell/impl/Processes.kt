package hydraulic.shell.impl

import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed

import kotlin.concurrent.thread

import org.tinylog.kotlin.Logger

/** One word of a command: [text] with quotes removed, and [raw] as written. */
private class Word(val text: String, val raw: String)

/**
 * DOT_MATCHES_ALL lets a quoted value span newlines.
 */
private val assignment = Regex("[A-Za-z_][A-Za-z0-9_]*=.*", RegexOption.DOT_MATCHES_ALL)

/**
 * Splits a command into words at unquoted whitespace. Text between single quotes is taken as is,
 * whitespace included.
 */
private fun words(command: String): List<Word> {
	val result = ArrayList<Word>()
	val text = StringBuilder()
	var start = -1
	var quoted = false
	for ((i, c) in command.withIndex()) {
		when {
			// A quote starts a word even if nothing follows, so '' yields an empty argument.
			// Quotes may sit inside a word: a'b c'd gives "ab cd".
			c == '\'' -> {
				if (start < 0) start = i
				quoted = !quoted
			}
			c.isWhitespace() && !quoted -> {
				if (start >= 0) result += Word(text.toString(), command.substring(start, i))
				text.clear()
				start = -1
			}
			else -> {
				if (start < 0) start = i
				text.append(c)
			}
		}
	}
	require(!quoted) { "Unbalanced single quote in command: $command" }
	if (start >= 0) result += Word(text.toString(), command.substring(start))
	return result
}

/**
 * Runs [command] in the shell's current directory and returns what it printed on stdout ("" when
 * redirected). The command is a program and its arguments separated by whitespace, with single
 * quotes around text that holds spaces. Leading KEY=value words set environment variables. An
 * unquoted word starting with ">" redirects stdout: ">log:debug" and ">log:info" log each line at that
 * level, anything else names a file relative to the current directory. A remote shell runs the
 * command on its host. A non-zero exit throws [SubprocessFailed] carrying the command and its output.
 */
fun Shell.invokeImpl(command: String): String {
	val words = words(command)
	val environment = LinkedHashMap<String, String>()
	var index = 0
	// Assignments are read only before the first other word. A word whose raw form starts with a
	// quote, such as 'X=1', is taken as the program.
	while (index < words.size && assignment.matches(words[index].raw) && !words[index].raw.startsWith("'")) {
		val word = words[index++].text
		environment[word.substringBefore('=')] = word.substringAfter('=')
	}
	val arguments = ArrayList<String>()
	var redirect: String? = null
	while (index < words.size) {
		val word = words[index++]
		if (word.raw.startsWith(">"))
			// Both ">file" and "> file" work; a bare ">" takes the next word as its target.
			redirect = word.text.drop(1).ifEmpty { words.getOrNull(index++)?.text ?: throw IllegalArgumentException("Missing redirect target in command: $command") }
		else
			arguments += word.text
	}
	require(arguments.isNotEmpty()) { "No program in command: $command" }
	log("Running {}", command)

	// Any level other than "info", such as "log:debug", logs at debug.
	val logLevel = redirect?.takeIf { it.startsWith("log:") }?.removePrefix("log:")
	val outputFile = redirect?.takeIf { logLevel == null }
	val process = remoteConnection?.let { remote ->
		// On a remote host the command runs through its POSIX shell, in the same directory.
		val line = (environment.map { (k, v) -> "$k=" + posixQuote(v) } + arguments.map(::posixQuote)).joinToString(" ")
		// The cd runs first in the same shell line, so the command starts in this shell's
		// directory.
		remote.exec("cd " + posixQuote(dir().toString()) + " && " + line + (outputFile?.let { " > " + posixQuote(path(it).toString()) } ?: ""))
	} ?: run {
		val builder = ProcessBuilder(arguments).directory(dir().toFile())
		builder.environment().putAll(environment)
		if (outputFile != null) builder.redirectOutput(path(outputFile).toFile())
		val process = builder.start()
		// Closing stdin means a program that reads it sees end of input instead of waiting.
		process.outputStream.close()
		RunningCommand(process.inputStream, process.errorStream, process::waitFor)
	}
	// stderr is drained on its own thread so neither pipe can fill up and stall the process.
	var stderr = ""
	val stderrReader = thread(name = "stderr of ${arguments.first()}") {
		stderr = process.stderr.bufferedReader().readText()
	}
	val stdout = StringBuilder()
	process.stdout.bufferedReader().useLines { lines ->
		for (line in lines) {
			when (logLevel) {
				null -> {}
				"info" -> Logger.info("{}", line)
				else -> Logger.debug("{}", line)
			}
			stdout.appendLine(line)
		}
	}
	// The join must come before stderr is read, so the reader's full text is visible here.
	stderrReader.join()
	val exitCode = process.waitFor()
	if (exitCode != 0)
		throw SubprocessFailed(command, exitCode, listOf(stdout.toString(), stderr).filter { it.isNotBlank() }.joinToString("\n"))
	if (stderr.isNotBlank()) Logger.debug("{} wrote to stderr: {}", arguments.first(), stderr.trimEnd())
	// When output is logged, the caller gets "" even though the lines were collected.
	return if (logLevel != null) "" else stdout.toString()
}
