/*
 * Declares an empty class; DummyWindowsClass$DI registers one instance when isAddBeanFor accepts
 * it with WindowsOsScope.
 */
package hydraulic.conveyor.app

@WindowsOsScope
class DummyWindowsClass
