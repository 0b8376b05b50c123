/*
 * Tests the licensing wire formats: an Authorization round-trips through licenseProtobufs with all
 * fields intact, and decodePublicKey turns the Base64 of an Ed25519 key's X.509 encoding back into
 * an equal key. Authorization's constructor refuses an expiry that is not after issuance.
 * URISerializer and InstantSerializer are checked against their JSON forms, and decodePublicKey
 * against malformed input.
 */
package hydraulic.conveyor.licensing.protocol

import java.net.URI
import java.security.KeyPairGenerator
import java.security.spec.InvalidKeySpecException
import java.time.Instant
import java.util.Base64

import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LicensingProtocolTest {
    @Test
    fun `authorization round-trips through protobuf and a generated public key decodes`() {
        val domain = ConveyorUsageDomain(URI("https://example.com/downloads"), "1.0")
        val issued = Instant.ofEpochMilli(1_700_000_000_000)
        // everyLaunchMessage is left at its default, which must come back as null.
        val auth = Authorization(domain, Evidence("order 42"), issued, issued.plusSeconds(86_400), firstLaunchMessage = "hi", pendingPayment = true)
        val back = licenseProtobufs.decodeFromByteArray<Authorization>(licenseProtobufs.encodeToByteArray(auth))
        assertEquals(
            listOf(domain, Evidence("order 42"), auth.issuedAt, auth.expiresAt, null, "hi", true),
            listOf(back.forDomain, back.evidence, back.issuedAt, back.expiresAt, back.everyLaunchMessage, back.firstLaunchMessage, back.pendingPayment),
        )

        val key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public
        // PublicKey.encoded is the X.509 form, so this is the input decodePublicKey expects.
        assertEquals(key, decodePublicKey(Base64.getEncoder().encodeToString(key.encoded)))
    }

    @Test
    fun `an authorization must expire after it was issued`() {
        val issued = Instant.ofEpochMilli(1_700_000_000_000)
        val domain = ConveyorUsageDomain(URI("https://example.com/downloads"), "1.0")
        // Equal times fail as well, so expiry must be strictly later; the IllegalStateException
        // comes from a check in the constructor.
        assertThrows<IllegalStateException> { Authorization(domain, Evidence("x"), issued, issued) }
        assertThrows<IllegalStateException> { Authorization(domain, Evidence("x"), issued, issued.minusSeconds(1)) }
    }

    @Test
    fun `URIs encode as their string and instants as epoch milliseconds`() {
        val uri = URI("https://example.com/a%20b?x=1#f")
        assertEquals("\"https://example.com/a%20b?x=1#f\"", Json.encodeToString(URISerializer, uri))
        assertEquals(uri, Json.decodeFromString(URISerializer, "\"https://example.com/a%20b?x=1#f\""))

        // 1 s plus 500_999_999 ns encodes as 1500 ms; the sub-millisecond remainder is dropped,
        // not rounded up.
        assertEquals("1500", Json.encodeToString(InstantSerializer, Instant.ofEpochSecond(1, 500_999_999)))
        assertEquals(Instant.ofEpochSecond(1, 500_000_000), Json.decodeFromString(InstantSerializer, "1500"))
    }

    @Test
    fun `malformed keys are rejected`() {
        // The space and '!' are not in the Base64 alphabet, so the decoder throws before any key
        // parsing.
        assertThrows<IllegalArgumentException> { decodePublicKey("not base64!") }
        // Valid Base64 of 44 arbitrary bytes, which decodes but is no key encoding.
        assertThrows<InvalidKeySpecException> { decodePublicKey(Base64.getEncoder().encodeToString(ByteArray(44) { 7 })) }
        val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().public
        // A well-formed X.509 key of another algorithm is refused as well.
        assertThrows<InvalidKeySpecException> { decodePublicKey(Base64.getEncoder().encodeToString(rsa.encoded)) }
    }
}
