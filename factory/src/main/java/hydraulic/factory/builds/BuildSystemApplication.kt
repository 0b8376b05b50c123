package hydraulic.factory.builds

/** A program that runs builds; [build] is the one its last command ran. */
interface BuildSystemApplication {
    val build: Build
}
