package dev.hydraulic.types.mimetyped

/**
 * Text tagged with its MIME type, so that a printer can render it (Markdown on a fancy terminal)
 * instead of showing it raw. [toString] is the raw text.
 */
class MimeTypedString(val mimeType: String, val text: String) : CharSequence by text {
    /**
     * The MIME type is dropped here; length and charAt delegate to the same text.
     */
    override fun toString() = text

    companion object {
        const val MARKDOWN = "text/markdown"

        @JvmStatic
        fun markdown(text: String) = MimeTypedString(MARKDOWN, text)
    }
}
