package hydraulic.conveyor.tasks.win

private const val PACKAGE_FAMILY_NAME_ENTRY = "windows.package-family-name"

private const val PUBLISHER_ENTRY = "windows.publisher"

private const val PACKAGE_FAMILY_NAME_CHANGED_ENTRY = "internal.windows.package-family-name-changed"
