/*
 * Declares an empty class; DummyMacClass$DI registers one instance when isAddBeanFor accepts it
 * with MacOsScope.
 */
package hydraulic.conveyor.app

@MacOsScope
class DummyMacClass
