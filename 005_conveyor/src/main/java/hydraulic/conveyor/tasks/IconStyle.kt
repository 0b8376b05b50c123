package hydraulic.conveyor.tasks

import hydraulic.conveyor.tools.icon.IconStyleOption

/** How rendered icons look: on a square background (Windows) or a rounded square (the others). */
enum class IconStyle(val option: IconStyleOption) {
    /**
     * Each style passes the icon renderer's option of the same name.
     */
    SQUARE(IconStyleOption.SQUARE),
    ROUNDED(IconStyleOption.ROUNDED)
}
