package hydraulic.shell.impl

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.InputStream
import java.net.URI
import java.nio.file.Path
import java.time.Duration
import java.util.EnumSet

import kotlin.io.path.exists

import org.apache.sshd.client.SshClient
import org.apache.sshd.client.channel.ClientChannelEvent
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.keyprovider.FileKeyPairProvider
import org.apache.sshd.sftp.client.SftpClientFactory
import org.apache.sshd.sftp.client.fs.SftpFileSystem

/**
 * The folder holding the SSH keys (`id_ed25519`, `id_ecdsa`, `id_rsa`) and the `known_hosts` file
 * remote shells use: the system property `hydraulic.shell.ssh-dir`, or `~/.ssh`.
 */
private val sshDir: Path
	get() = Path.of(System.getProperty("hydraulic.shell.ssh-dir") ?: (System.getProperty("user.home") + "/.ssh"))

/** A running command: its output streams, and its exit code once [waitFor] returns. */
internal class RunningCommand(val stdout: InputStream, val stderr: InputStream, val waitFor: () -> Int)

/**
 * An SSH connection to the host of an `ssh://user@host[:port]` [location], authenticated with the
 * keys in the SSH folder. A host seen for the first time is added to its `known_hosts`; a host whose
 * key differs from the one recorded there is refused. [fileSystem] is the host's files over SFTP.
 */
internal class SshConnection(location: URI) : Closeable {
	private val client = SshClient.setUpDefaultClient().apply {
		// Only key files that exist are offered; the others are skipped.
		keyIdentityProvider = FileKeyPairProvider(listOf("id_ed25519", "id_ecdsa", "id_rsa").map { sshDir.resolve(it) }.filter { it.exists() })
		serverKeyVerifier = DefaultKnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE, false, sshDir.resolve("known_hosts"))
		start()
	}

	private val session: ClientSession = try {
		// With no user in the URI, the local user name is used.
		val user = location.userInfo ?: System.getProperty("user.name")
		// A URI without a port reports -1, so 22 is used.
		client.connect(user, location.host, if (location.port > 0) location.port else 22).verify(timeout).session.apply {
			auth().verify(timeout)
		}
	} catch (e: Exception) {
		client.stop()
		throw e
	}

	val fileSystem: SftpFileSystem = SftpClientFactory.instance().createSftpFileSystem(session)

	/** Starts [command] (a POSIX shell command line) on the host, with nothing on its stdin. */
	fun exec(command: String): RunningCommand {
		val channel = session.createExecChannel(command)
		// An empty stdin means the remote command sees end of input immediately.
		channel.setIn(ByteArrayInputStream(ByteArray(0)))
		channel.open().verify(timeout)
		return RunningCommand(channel.invertedOut, channel.invertedErr) {
			// This waits until the channel closes, after which the exit status is known. A missing
			// status is reported as -1.
			channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), 0)
			channel.exitStatus ?: -1
		}
	}

	override fun close() {
		// Resources are closed in the reverse order they were opened.
		fileSystem.close()
		session.close()
		client.stop()
	}

	private companion object {
		/**
		 * This limit applies to connecting, authenticating and opening each channel.
		 */
		val timeout: Duration = Duration.ofSeconds(30)
	}
}

/** [word] in single quotes for a POSIX shell, so it is passed on as one word whatever it holds. */
internal fun posixQuote(word: String) = "'" + word.replace("'", "'\\''") + "'"
