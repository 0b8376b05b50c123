/*
 * Renders one SVG into square PNGs at several sizes, optionally first placing it inside a bundled
 * SVG template that supplies a gradient background. renderString is the entry point: it checks the
 * flags, then builds a reader source over either the raw SVG or the adapted template, which is
 * also saved as "<prefix>.svg". It then transcodes that source once per size with a single shared
 * transcoder. adaptTemplate edits the template DOM by recoloring its gradient stops, importing the
 * input SVG as a scaled, centered child with an optional fill, and keeping only one of the two
 * background shapes. prefix must be set before renderString runs.
 */
package hydraulic.conveyor.tools.icon

import com.github.ajalt.colormath.Color
import com.github.ajalt.colormath.formatCssString
import com.github.ajalt.colormath.model.RGB
import com.github.ajalt.colormath.parse

import hydraulic.utils.error.UserError

import java.io.Reader
import java.io.StringWriter
import java.nio.file.Path

import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import kotlin.io.path.div
import kotlin.io.path.outputStream
import kotlin.io.path.writeText

import org.apache.batik.anim.dom.SAXSVGDocumentFactory
import org.apache.batik.bridge.UserAgent
import org.apache.batik.transcoder.SVGAbstractTranscoder
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.PNGTranscoder
import org.apache.batik.util.XMLResourceDescriptor
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

import picocli.CommandLine

open class Svg2Png : BaseFlags() {
    @CommandLine.Option(names = ["--output-prefix"], description = ["The prefix used for output file names."])
    var prefix: String? = null

    @CommandLine.Option(
        names = ["--rounded"],
        description = ["If specified, the icon will be rendered onto a rounded rectangle compliant " +
                "with the Apple icon guidelines. The rectangle will be filled with the --gradient, " +
                "which must be specified."]
    )
    var rounded: Boolean = false

    @CommandLine.Option(
        names = ["--fill"],
        description = ["If specified, the SVG will have a fill style added to the root. Useful for re-coloring solid SVGs."]
    )
    var fill: String? = null

    @CommandLine.Option(
        names = ["--rescale"],
        description = ["A percentage by which to rescale the SVG, defaults to 90%% of original size. This is useful if the SVG doesn't have any space around the edges but needs it, or if the SVG would otherwise be too small to fill the view box."]
    )
    var rescalePercentage: Int = 90

    fun renderString(svg: String, outputDir: Path, sizes: List<Int>) {
        if (rounded)
            // Without a gradient the raw SVG is rendered as is, so --rounded, --fill and --rescale
            // only take effect when a gradient is given.
            UserError.verify(gradient != null, "If --rounded is specified then --gradient must also be specified.")
        // A factory rather than a single Reader, because render closes the reader it receives, so
        // each size needs a fresh one over the same text.
        val input: () -> Reader = gradient?.let { templateGradient ->
            val (stop1, stop2) = try {
                // The "c1;c2" form gives both stops explicitly. Any text after a second ';' is
                // ignored by the destructuring.
                if (templateGradient.contains(';')) {
                    val (c1, c2) = templateGradient.split(';')
                    Pair(Color.parse(c1), Color.parse(c2))
                } else {
                    // Derive a lighter and a darker color from the given one in HSLuv space.
                    val start = Color.parse(templateGradient).toHSLuv()
                    // Hue and saturation are kept and only lightness changes, so the first stop is
                    // the lighter one (70) and the second the darker one (30).
                    Pair(
                        start.copy(l = 70f).toSRGB(),
                        start.copy(l = 30f).toSRGB()
                    )
                }
            } catch (e: IllegalArgumentException) {
                // Colour parse failures are reported as IllegalArgumentException and become
                // user-facing errors here.
                throw UserError("Failed to parse gradient", e)
            }
            // Now we take the given SVG, adapt it with the given gradient and return that instead.
            val modifiedSVG = adaptTemplate(svg, stop1.toSRGB(), stop2.toSRGB(), rescalePercentage, fill, rounded)
            // Also save the adapted SVG next to the PNGs.
            (outputDir / "$prefix.svg").writeText(modifiedSVG)
            fun() = modifiedSVG.reader()
        } ?: ({ svg.reader() })   // (else case) Only one input SVG, so just return it directly.

        // The transcoder is reused for every size. render overwrites its width and height hints
        // before each transcode.
        val tc = QuietPNGTranscoder()
        traceElapsed("Rendering all icons") {
            sizes.forEach { size ->
                traceElapsed("Rendering ${size}x${size}") { render(outputDir, input(), tc, prefix!!, size) }
            }
        }
    }

    private fun adaptTemplate(
        inputSVG: String,
        stop1: RGB,
        stop2: RGB,
        rescalePercentage: Int,
        fill: String?,
        rounded: Boolean
    ): String {
        val doc = loadTemplateSVG()
        // Set gradient
        val stops = doc.getElementsByTagName("stop")
        // The stops are matched by document order: the template's first <stop> gets stop1 and its
        // second gets stop2.
        alterStop(stops, stop1, 0)
        alterStop(stops, stop2, 1)
        // Get input SVG into template SVG and center with custom size
        val importedRootNode = doc.importNode(toSVGDOM(inputSVG).documentElement, true)
        val innerRoot = importedRootNode as Element
        // The margin is split evenly on both sides. For example, 90 gives x=y=5.0% with
        // width=height=90%, and 85 gives 7.5%, because dividing by 2.0 keeps the half.
        innerRoot.setAttribute("x", "${(100 - rescalePercentage) / 2.0}%")
        innerRoot.setAttribute("y", "${(100 - rescalePercentage) / 2.0}%")
        innerRoot.setAttribute("width", "$rescalePercentage%")
        innerRoot.setAttribute("height", "$rescalePercentage%")
        if (fill != null) {
            // This replaces any style attribute already on the imported root. It does not merge
            // with it.
            innerRoot.setAttribute("style", "fill: $fill")
        }
        // The template must contain elements with the ids "content", "flat" and "rounded". The
        // imported SVG becomes a nested child of "content".
        val content = doc.getElementById("content")
        content.appendChild(innerRoot)
        // Remove unused square
        if (rounded) {
            val flat = doc.getElementById("flat")
            flat.parentNode.removeChild(flat)
        } else {
            val rounded = doc.getElementById("rounded")
            rounded.parentNode.removeChild(rounded)
        }
        val xml = toXMLString(doc)
        Logger.trace { "Modified XML is:\n\n$xml" }
        return xml
    }

    private fun alterStop(nodes: NodeList, color: RGB, nodeNumber: Int) {
        // nodeNumber is an index into the list in document order.
        val node = nodes.item(nodeNumber) as Element
        node.setAttribute(
            "style",
            "stop-color:${color.toHex()};stop-opacity:1;"
        )
    }

    // Creates an XML document from a template (a resource included with the program) which has special elements marked
    // with IDs, then permits editing of them.
    private fun loadTemplateSVG(): Document {
        // The name is relative, so the resource is looked up in this class's package.
        val svgText = javaClass.getResourceAsStream("rounded-square.svg")!!.use {
            it.reader().readText()
        }
        return toSVGDOM(svgText)
    }

    private fun toSVGDOM(svgText: String): Document {
        val documentFactory = SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName())
        return documentFactory.createSVGDocument("nothing", svgText.reader())
    }

    private fun render(
        outputDir: Path,
        source: Reader,
        tc: PNGTranscoder,
        baseName: String,
        size: Int
    ) {

        source.use {
            val input = TranscoderInput(it)
            // Width and height both equal size. For example, size 256 with baseName "app" writes
            // app-256.png into outputDir, replacing any existing file.
            tc.addTranscodingHint(PNGTranscoder.KEY_WIDTH, size.toFloat())
            tc.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, size.toFloat())
            // This lets the SVG pull in external resources such as fonts. QuietPNGTranscoder logs
            // any load failure.
            tc.addTranscodingHint(SVGAbstractTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, true)
            val png = outputDir / "$baseName-$size.png"
            png.outputStream().buffered().use { os ->
                val output = TranscoderOutput(os)
                tc.transcode(input, output)
            }
        }
    }

    // Writes out the XML document as indented XML text.
    private fun toXMLString(document: Document): String {
        val tf = TransformerFactory.newInstance()
        val transformer = tf.newTransformer()
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        // This sets a two-space indent. Without it, INDENT alone may add line breaks but no
        // indentation.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
        val writer = StringWriter()
        val output = StreamResult(writer)
        val input = DOMSource(document)
        transformer.transform(input, output)
        return output.writer.toString()
    }

}

/**
 * Logs what it can't load, such as a web font when there is no network, instead of printing it:
 * the icon is rendered with a fallback.
 */
private class QuietPNGTranscoder : PNGTranscoder() {
    /**
     * The returned agent sends Batik errors and messages to the debug log instead of the default
     * agent's display.
     */
    override fun createUserAgent(): UserAgent = object : SVGAbstractTranscoderUserAgent() {
        override fun displayError(e: Exception) = Logger.debug(e) { "While rendering SVG" }
        override fun displayMessage(message: String) = Logger.debug(message)
    }
}
