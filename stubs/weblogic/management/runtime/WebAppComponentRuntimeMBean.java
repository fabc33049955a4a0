/* Stand-in for the WebLogic server class of this name, which only a WebLogic installation holds: compile and test classpath only, never packaged. */
package weblogic.management.runtime;

/**
 * Empty here, unlike WebLogic's interface, which declares many getters.
 */
public interface WebAppComponentRuntimeMBean extends RuntimeMBean
{
}
