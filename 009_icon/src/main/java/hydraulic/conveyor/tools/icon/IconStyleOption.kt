package hydraulic.conveyor.tools.icon

/** Which icon styles to generate. */
enum class IconStyleOption { SQUARE, ROUNDED, BOTH }

/** A check applied to a piece of data. */
interface Validator<T> {
    /**
     * Reports failure as false; the caller decides what error to raise.
     */
    fun isValid(data: T): Boolean
}

/** The sizes icons are rendered at by default: the sizes Windows, macOS and Linux icon sets use. */
val defaultImageSizes: List<Int> = listOf(16, 24, 32, 48, 64, 128, 256, 512, 1024)
