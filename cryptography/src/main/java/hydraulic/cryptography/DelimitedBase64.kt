package hydraulic.cryptography

import java.util.Base64

/** [bytes] as a PEM block: Base64 in 64-character lines between BEGIN and END [label] lines. */
class DelimitedBase64(private val label: String, private val bytes: ByteArray) {
    /**
     * The MIME encoder leaves no final line break, so one precedes END.
     */
    fun toASCII(): String =
        "-----BEGIN $label-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(bytes) + "\n-----END $label-----\n"
}
