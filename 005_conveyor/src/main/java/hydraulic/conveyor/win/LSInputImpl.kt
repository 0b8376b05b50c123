/*
 * Implements the DOM LSInput by holding only a system id and string data. Every other source
 * getter returns null or false, and their setters do nothing. A parser given this input can
 * therefore read the schema only from getStringData.
 */
package hydraulic.conveyor.win

import org.w3c.dom.ls.LSInput

/** A schema handed to the XML parser as text, under [systemId]. */
class LSInputImpl(private var systemId: String, private var content: String) : LSInput {
    override fun getStringData() = content
    override fun setStringData(stringData: String) { content = stringData }
    override fun getSystemId() = systemId
    override fun setSystemId(systemId: String) { this.systemId = systemId }
    override fun getCharacterStream() = null
    override fun setCharacterStream(characterStream: java.io.Reader?) {}
    override fun getByteStream() = null
    override fun setByteStream(byteStream: java.io.InputStream?) {}
    override fun getPublicId() = null
    override fun setPublicId(publicId: String?) {}
    override fun getBaseURI() = null
    override fun setBaseURI(baseURI: String?) {}
    override fun getEncoding() = null
    override fun setEncoding(encoding: String?) {}
    override fun getCertifiedText() = false
    override fun setCertifiedText(certifiedText: Boolean) {}
}
