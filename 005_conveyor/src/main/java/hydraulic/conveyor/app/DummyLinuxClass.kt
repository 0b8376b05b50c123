/*
 * Declares an empty class; DummyLinuxClass$DI registers one instance when isAddBeanFor accepts it
 * with LinuxOsScope.
 */
package hydraulic.conveyor.app

@LinuxOsScope
class DummyLinuxClass
