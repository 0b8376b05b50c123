/*
 * Checks a BufferedImage's width and height against one policy chosen by the caller. The caller
 * sets policy, plus either length for single-axis limits or dimension for bounds, before calling
 * isValid. The default SQUARE policy uses neither value. A policy whose required bound is missing
 * or non-positive fails with IllegalArgumentException instead of returning false.
 */
package hydraulic.conveyor.tools.icon

import java.awt.Dimension
import java.awt.image.BufferedImage

class ImageSizeValidator : Validator<BufferedImage>
{
    /**
     * Zero means unset: the single-axis policies then fall back to the matching side of dimension.
     * The SIZE policies never read it.
     */
    var length = 0
    /**
     * Bounds for the SIZE policies and the fallback for single-axis ones. A side must be positive
     * whenever it is consulted.
     */
    var dimension = Dimension()
    var policy: Policy = Policy.SQUARE

    enum class Policy
    {
        SQUARE,
        MINIMUM_WIDTH,
        MAXIMUM_WIDTH,
        MINIMUM_HEIGHT,
        MAXIMUM_HEIGHT,
        MINIMUM_SIZE,
        MAXIMUM_SIZE
    }

    override fun isValid(data: BufferedImage): Boolean
    {
        return when (policy)
        {
            // This is the only policy that needs neither length nor dimension.
            Policy.SQUARE -> data.width == data.height
            // For example, with length 0 and dimension width 256, a 300-pixel-wide image passes
            // and a 200-wide one fails. With length 512, dimension is ignored.
            Policy.MINIMUM_WIDTH -> data.width >= if (length == 0)
            {
                require(dimension.width > 0) { "Image size validator not properly initialized, please specify a valid length or bounds width! $dimension" }
                dimension.width
            }
            else length
            Policy.MAXIMUM_WIDTH -> data.width <= if (length == 0)
            {
                require(dimension.width > 0) { "Image size validator not properly initialized, please specify a valid length or bounds width!" }
                dimension.width
            }
            else length
            Policy.MINIMUM_HEIGHT -> data.height >= if (length == 0)
            {
                require(dimension.height > 0) { "Image size validator not properly initialized, please specify a valid length or bounds height!" }
                dimension.height
            }
            else length
            Policy.MAXIMUM_HEIGHT -> data.height <= if (length == 0)
            {
                require(dimension.height > 0) { "Image size validator not properly initialized, please specify a valid length or bounds height!" }
                dimension.height
            }
            else length
            // Both sides must reach the bounds, so a 300x100 image against 256x256 fails.
            Policy.MINIMUM_SIZE ->
            {
                require(dimension.width > 0 && dimension.height > 0) { "Image size validator not properly initialized, please specify a valid length or bounds!" }
                data.width >= dimension.width && data.height >= dimension.height
            }
            Policy.MAXIMUM_SIZE ->
            {
                require(dimension.width > 0 && dimension.height > 0) { "Image size validator not properly initialized, please specify a valid length or bounds!" }
                data.width <= dimension.width && data.height <= dimension.height
            }
        }
    }
}
